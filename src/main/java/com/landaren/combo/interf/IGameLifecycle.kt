/*
 * Game stages from init start through enter (with user id and region), exit and reconnection.
 */
package com.landaren.combo.interf

/** The game's lifecycle events, forwarded by the module loader to every module that takes them. */
interface IGameLifecycle {
    fun onGameInitStart()

    fun onGameInitSuccess()

    fun onGameEnter(userId: String, region: String)

    fun onGameExit()

    fun onGameReconnection()
}
