/*
 * Lists the pay platforms, each with a lowercase display name.
 */
package com.dalvivex.sdk.platform.constants

/** The pay platforms an order is created for. */
enum class PayPlat(val displayName: String) {
    GooglePlay("googleplay")
}
