/*
 * Two states: Authing while a round runs, Other for everything else.
 */
package com.dalvivex.sdk.platform.module.login.passport

/** State of a cross-app (partner app) auth round. */
enum class AuthState {
    Authing,
    Other
}
