/*
 * Unchecked error of the game SDK carrying a code; the message-only constructor uses -1.
 */
package com.dalvivex.sdk.platform.common

/** An error of the game SDK, with its code. */
class OSException(val code: Int, message: String) : RuntimeException(message) {
    constructor(message: String) : this(-1, message)
}
