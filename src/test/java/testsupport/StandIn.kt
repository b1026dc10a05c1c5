package testsupport

import android.os.Looper
import com.dalvivex.sdk.platform.module.init.InitManager
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.torvinor.module.passport.platform.os.PassportPlatformOSModule
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.StandInServer

/** The stand-in server on the port the app's settings name (manifest meta-data), started once for the run. */
object StandIn {
    /**
     * by lazy runs the block once, under a lock by default, so every test class shares one server,
     * whichever class touches it first.
     */
    val server: StandInServer by lazy { StandInServer(8477).start() }
}

/** A test of the app as it runs: the stand-in server is up before Robolectric creates the Application. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Reading this property starts the server if nothing has started it yet.
     */
    val server: StandInServer get() = StandIn.server

    /** Statics outlive a test: no plugin UI an earlier test registered keeps the SDK's pages away, and the passport is on. */
    @Before
    fun freshState() {
        // Each name must be a declared static field of ReplaceableUIManager, or getDeclaredField
        // throws and every test fails in setup.
        for (name in listOf("pluginEvents", "plugin", "hasRegisterPluginUi")) {
            val field = ReplaceableUIManager::class.java.getDeclaredField(name).apply { isAccessible = true }
            // A map is cleared in place, so anything holding the same map sees it empty. A Boolean
            // is set to false, and anything else, including a null value, is set to null.
            when (val value = field.get(null)) {
                is MutableMap<*, *> -> value.clear()
                is Boolean -> field.setBoolean(null, false)
                else -> field.set(null, null)
            }
        }
        // Removes any director an earlier test installed with passport(false).
        passport(on = true)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            // Touching the property is enough, because the lazy block starts the server.
            StandIn.server
        }
    }
}

/** Runs the main looper, where the SDK's answers arrive from the network threads, until [done] holds. */
fun waitFor(seconds: Long = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        // The condition is tested before the deadline, so one that already holds returns without
        // running the looper. Past the deadline, check throws IllegalStateException.
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        // Runs the tasks queued on the main looper, where callbacks posted from other threads wait
        // until it is idled.
        shadowOf(Looper.getMainLooper()).idle()
        // A short pause gives the network threads time to post their answers. With the default of
        // 10 seconds, the loop gives up after about 10000 ms.
        Thread.sleep(5)
    }
}

/** The app's manifest turns the passport on; the hot-fix hook of the module's isEnabled() (index 6) can turn it off. */
fun passport(on: Boolean) {
    // A null director leaves the module's methods running their own bodies.
    PassportPlatformOSModule.m__m = if (on) null else object : RuntimeDirector {
        override fun isRedirect(index: Int) = index == 6
        // Only index 6 is redirected, and this director answers false to whatever it is asked.
        override fun invocationDispatch(index: Int, receiver: Any?, vararg args: Any?): Any = false
    }
}

/** Runs [block] as before the game's init: the Application inits first and nothing un-inits, so the flag is set aside here. */
fun withoutInit(block: () -> Unit) {
    val inited = InitManager::class.java.getDeclaredField("inited").apply { isAccessible = true }
    // Set to false so that code in the block sees the SDK as not yet initialised.
    inited.setBoolean(null, false)
    try {
        block()
    } finally {
        // Restored in finally, so even a block that throws leaves the flag set. It is always set
        // to true, not to whatever value it held before.
        inited.setBoolean(null, true)
    }
}
