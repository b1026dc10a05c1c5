package com.landaren.platform.account.oversea.sdk.internal.diagnostic

/**
 * Whether diagnostic logs are sent, and the log paths that are not (an exact path, or a prefix
 * ending in "*").
 */
data class DiagnosticConfig(
    val enabled: Boolean = true,
    val disabledPaths: List<String> = emptyList()
)
