/*
 * Loads the app's modules and dispatchers from the build's factory class and then acts as the
 * game's single entry point, fanning environment and language changes, lifecycle events and string
 * calls out to them. loadModules must run first: before it, or when the factory class is missing,
 * forwards reach nobody and string calls answer the no-such-module error. Environment and language
 * set earlier are remembered and handed to each module when it is loaded.
 */
package com.landaren.combo.framework

import android.app.Application
import android.util.Log
import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.base.IComboModuleFactory
import com.landaren.combo.interf.IAccountModule
import com.landaren.combo.interf.IAttributionInternal
import com.landaren.combo.interf.IComboModuleInterfaceRoot
import com.landaren.combo.interf.IGameLifecycle

/**
 * The module loader. It reads the four tables of ComboModuleFactoryImpl, creates every module and
 * dispatcher whose class the app holds (a Kotlin `object` through its INSTANCE field, otherwise the
 * no-arg constructor), initialises the modules, forwards the game's lifecycle events to them and
 * routes the game's string calls to the dispatchers.
 */
object ComboInternal {
    private const val TAG = "ComboInternal"
    const val FACTORY_CLASS = "com.landaren.combo.ComboModuleFactoryImpl"

    /**
     * The map keeps insertion order, so modules are initialised and notified in table order,
     * internal tables before extern ones.
     */
    private val modules = LinkedHashMap<String, Any>()
    private val dispatchers = LinkedHashMap<String, IComboDispatcher>()

    /** Environment and language handed to each module when it is loaded. */
    var environment: Int = 0
        private set
    var language: String = "en"
        private set

    /** The game host's sink for async results of `invoke` (index, result JSON). */
    @JvmStatic
    var invokeResultListener: ((index: Int, result: String) -> Unit)? = null

    @JvmStatic
    @Synchronized
    fun loadModules(app: Application) {
        // Both maps are cleared first, so a second load starts over rather than merging.
        modules.clear()
        dispatchers.clear()
        val factory = try {
            Class.forName(FACTORY_CLASS).getDeclaredConstructor().newInstance() as IComboModuleFactory
        } catch (e: Exception) {
            // Without the factory both maps stay empty.
            Log.w(TAG, "no module factory: $e")
            return
        }
        for (table in listOf(factory.loadComboModules(), factory.loadExternModules())) {
            for ((key, name) in table) {
                // A key present in both tables keeps the extern entry, since that table is written
                // later.
                val module = create(name.toString()) ?: continue
                modules[key.toString()] = module
            }
        }
        for (table in listOf(factory.loadDispatchers(), factory.loadExternDispatchers())) {
            for ((key, name) in table) {
                // An entry whose class is not an IComboDispatcher is skipped.
                val dispatcher = create(name.toString()) as? IComboDispatcher ?: continue
                dispatchers[key.toString()] = dispatcher
            }
        }
        for (module in modules.values) {
            (module as? IComboModuleInterfaceRoot)?.let {
                it.init(app)
                it.setEnvironment(environment)
                it.setLanguage(language)
            }
        }
    }

    private fun create(name: String): Any? {
        val clazz = try {
            Class.forName(name)
        } catch (e: ClassNotFoundException) {
            return null // this module is not part of the app
        }
        return try {
            // A Kotlin object keeps its instance in the static INSTANCE field, so get(null) reads
            // it.
            clazz.getDeclaredField("INSTANCE").get(null)
        } catch (e: NoSuchFieldException) {
            try {
                // Any failure of the constructor, including a missing no-arg one, is logged and
                // the entry is dropped.
                clazz.getDeclaredConstructor().newInstance()
            } catch (e: Exception) {
                Log.w(TAG, "cannot create $name: $e")
                null
            }
        }
    }

    fun module(key: String): Any? = modules[key]

    fun moduleKeys(): Set<String> = modules.keys

    fun attributionInternal(): IAttributionInternal? = modules["attribution"] as? IAttributionInternal

    fun accountModule(): IAccountModule? = modules["login"] as? IAccountModule

    private fun roots() = modules.values.filterIsInstance<IComboModuleInterfaceRoot>()

    private fun games() = modules.values.filterIsInstance<IGameLifecycle>()

    @JvmStatic
    fun setEnvironment(env: Int) {
        // The value is stored before forwarding, so modules loaded later get the same value.
        environment = env
        roots().forEach { it.setEnvironment(env) }
    }

    @JvmStatic
    fun setLanguage(lang: String) {
        language = lang
        roots().forEach { it.setLanguage(lang) }
    }

    @JvmStatic
    fun onGameInitStart() = games().forEach { it.onGameInitStart() }

    @JvmStatic
    fun onGameInitSuccess() = games().forEach { it.onGameInitSuccess() }

    @JvmStatic
    fun onGameEnter(userId: String, region: String) = games().forEach { it.onGameEnter(userId, region) }

    @JvmStatic
    fun onGameExit() = games().forEach { it.onGameExit() }

    /** The game's async string call: module key, function name, params, callback index. */
    @JvmStatic
    fun invoke(moduleKey: String, functionName: String, params: String?, index: Int) {
        val dispatcher = dispatchers[moduleKey]
        if (dispatcher == null) {
            // With a negative index no error callback is made; otherwise code -10 goes back
            // through the callback of that index.
            if (index >= 0) DefaultInvokeCallback(index, "").callback(-10, "no such module: $moduleKey found in combo.")
            return
        }
        dispatcher.invoke(functionName, params, index)
    }

    /** The game's synchronous string call. */
    @JvmStatic
    fun invokeReturn(moduleKey: String, functionName: String, params: String?): String =
        dispatchers[moduleKey]?.invokeReturn(functionName, params)
            ?: "{\"ret\":\"-10\",\"msg\":\"no such module: $moduleKey found in combo.\"}"
}
