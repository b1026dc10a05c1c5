/*
 * Tags each log line with the part of the SDK that wrote it.
 */
package com.landaren.platform.account.oversea.sdk.internal.shared.logging

/**
 * The part of the SDK a log line comes from.
 */
enum class Module {
    API,
    Common
}
