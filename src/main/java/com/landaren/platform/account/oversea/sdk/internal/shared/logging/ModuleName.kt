/*
 * Maps each Module to the lowercase label written into log lines.
 */
package com.landaren.platform.account.oversea.sdk.internal.shared.logging

/**
 * The module's name as it appears in diagnostic logs.
 */
fun Module.name(): String = when (this) {
    Module.API -> "api"
    Module.Common -> "common"
}
