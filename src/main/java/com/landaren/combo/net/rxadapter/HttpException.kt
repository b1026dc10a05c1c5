package com.landaren.combo.net.rxadapter

/** An HTTP-level failure: the server answered a non-2xx status. */
class HttpException(code: Int, message: String) : RuntimeException("HTTP $code $message")
