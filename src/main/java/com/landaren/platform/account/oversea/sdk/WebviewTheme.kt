/*
 * The two colour modes the web pages can be given.
 */
package com.landaren.platform.account.oversea.sdk

/**
 * Day or night mode of the SDK's web pages.
 */
enum class WebviewTheme {
    LIGHT,
    DARK
}
