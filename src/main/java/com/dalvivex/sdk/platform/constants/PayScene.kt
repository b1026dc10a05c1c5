/*
 * Names the purchase stages, in their order, that the business report refers to.
 */
package com.dalvivex.sdk.platform.constants

/** The scenes of a purchase that the business report names. */
enum class PayScene {
    PayStart,
    CreateOrder,
    PayEnd
}
