package com.torvinor.framework

/** The string's Int value, or [default] when it is not a number. */
fun String.toIntSafely(default: Int): Int = trim().toIntOrNull() ?: default
