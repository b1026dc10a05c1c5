package testsupport

import android.os.Looper
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.StandInServer

/** The stand-in server on the port the app's settings name (manifest meta-data), started once for the run. */
object StandIn {
    val server: StandInServer by lazy { StandInServer(8477).start() }
}

/** A test of the app as it runs: the stand-in server is up before Robolectric creates the Application. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server: StandInServer get() = StandIn.server

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            StandIn.server
        }
    }
}

/** Runs the main looper, where the SDK's answers arrive from the network threads, until [done] holds. */
fun waitFor(seconds: Long = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
