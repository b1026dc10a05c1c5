/*
 * Fixes six hosts for each server environment as constructor values of three singleton objects:
 * API, box, A/B test, report upload, static config and web. It also maps each environment to an
 * integer code, to the device-fingerprint Env and to a plain name. The class is sealed and every
 * mapping is a when with no else branch, so adding an environment object stops compilation until
 * each mapping gets a branch for it.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.sdk.devicefp.Env

/**
 * Hosts per environment. They are placeholders: runs and tests give the stand-in's host through
 * PorteOSNonUI.init(sdkPassportDomainOS, sdkPassportStaticDomainOS), which PorteOSInfo prefers.
 */
sealed class PorteOsEnvironment(
    val apiHost: String,
    val boxHost: String,
    val abTestHost: String,
    val reportHost: String,
    val staticConfigHost: String,
    val webHost: String
) {
    object PROD : PorteOsEnvironment(
        "https://api-account.porteos.example",
        "https://box-account.porteos.example",
        "https://abtest-account.porteos.example",
        "https://log-upload.porteos.example",
        "https://static-account.porteos.example",
        "https://account.porteos.example"
    )

    object TEST : PorteOsEnvironment(
        "https://api-account-test.porteos.example",
        "https://box-account-test.porteos.example",
        "https://abtest-account-test.porteos.example",
        "https://log-upload-test.porteos.example",
        "https://static-account-test.porteos.example",
        "https://account-test.porteos.example"
    )

    object UE : PorteOsEnvironment(
        "https://api-account-ue.porteos.example",
        "https://box-account-ue.porteos.example",
        "https://abtest-account-ue.porteos.example",
        "https://log-upload-ue.porteos.example",
        "https://static-account-ue.porteos.example",
        "https://account-ue.porteos.example"
    )

    /**
     * The codes are PROD 0, TEST 1 and UE 2, fixed here rather than taken from declaration order,
     * so reordering the objects leaves them unchanged.
     */
    fun toInt(): Int = when (this) {
        PROD -> 0
        TEST -> 1
        UE -> 2
    }

    fun toDeviceFpEnv(): Env = when (this) {
        PROD -> Env.PROD
        TEST -> Env.TEST
        UE -> Env.UE
    }

    /**
     * Overridden because an object's default toString is the class name plus a hash, not the bare
     * environment name.
     */
    override fun toString(): String = when (this) {
        PROD -> "PROD"
        TEST -> "TEST"
        UE -> "UE"
    }
}
