package com.landaren.platform.account.oversea.sdk

/**
 * The host's dialogs. The SDK keeps the instance given to init.
 */
interface IPorteOSDialog
