/*
 * Base for presenters. mModel starts as the constructor model and can be reassigned or nulled, and
 * compositeSubscription groups the running subscriptions.
 */
package com.dalvivex.sdk.platform.pluginui.base

import rx.subscriptions.CompositeSubscription

/** A presenter of one plugin-UI interface: its id, its model and the requests it has running. */
abstract class BasePluginPresenter<P, M>(protected val interfaceId: String, model: M) {
    protected var mModel: M? = model

    protected val compositeSubscription = CompositeSubscription()
}
