package com.landaren.platform.account.oversea.sdk.manager.callback

/**
 * Lets the host look at sign-in requests. The SDK keeps the instance given to init.
 */
interface ISignInInterceptor
