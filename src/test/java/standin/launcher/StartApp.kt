/*
 * Runs the app under Robolectric as a single JUnit test that walks the launcher through its SDK
 * calls in a fixed order: sign-in, user-state check, web view, payment, role switch and sign-out.
 * Each call goes through step. step fires the call, then keeps running the main looper and
 * building any SDK page the app started, until a result line with one of the expected prefixes
 * appears. It then prints the lines added since the previous step. The printed counter is the only
 * state the steps share, and it keeps each step's output to its own lines.
 */
package standin.launcher

import android.content.Intent
import com.dalvivex.sdk.platform.SdkActivity
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.AppTest
import testsupport.waitFor

/**
 * The start command (see README): the app under Robolectric, its Application and then the launcher, with the
 * stand-in server on 127.0.0.1. It drives the launcher's calls in order on the input given and prints each result:
 *   mvn -B -q test -Dtest=StartApp [-Duser=NAME] [-Dpassword=PASSWORD] [-Dproduct=PRODUCT_ID]
 * The stand-in server knows one registered user, player@example.com with the password Passw0rd1.
 */
class StartApp : AppTest() {
    private lateinit var game: GameActivity
    private var printed = 0

    @Test
    fun start() {
        val user = System.getProperty("user") ?: "player@example.com"
        val password = System.getProperty("password") ?: "Passw0rd1"
        val product = System.getProperty("product") ?: "coins_100"
        // Added only when missing. The one server outlives each test, so a second run in the same
        // JVM would otherwise add the name twice.
        if (server.state.byName("player@example.com") == null) server.state.addAccount("player@example.com", "Passw0rd1")
        // setup() takes the activity through create, start and resume, so its onCreate has
        // registered the plugin UI and reported the game as initialised before login is called.
        game = Robolectric.buildActivity(GameActivity::class.java).setup().get()

        // A toast line also ends this step, so a sign-in the SDK rejects with only a toast is
        // printed at once instead of waiting out the 20 seconds.
        step("login as $user", "login:", "toast:") {
            game.login()
            // Waits, 10 seconds by default, for the sign-in page to be started and built before
            // its action is sent. A timeout throws here, outside step's runCatching, and fails the
            // test.
            waitFor { openStartedPage() }
            ReplaceableUIManager.dispatchAction(
                "Login.OverseaAccountLogin", "Login", JSONObject().put("username", user).put("password", password), null
            )
        }
        // Without a success line the later calls would run signed out, so the test ends here and
        // still passes.
        if (game.results.none { it.startsWith("login: success") }) return
        step("checkUserState", "checkUserState:") { game.checkUserState() }
        step("web view", "web:") { game.openWeb("${server.baseUrl}/pages/pay-limit") }
        step("pay $product", "pay:") { game.pay(product) }
        step("switchRole", "switchRole:") { game.switchRole() }
        step("logout", "logout:") { game.logout() }
    }

    /** Runs [call], opening the pages it starts, until a result line with one of [ends] comes, then prints the new lines. */
    private fun step(name: String, vararg ends: String, call: () -> Unit) {
        println("> $name")
        call()
        // A timeout is caught and printed, so one call that never answers does not stop the later
        // steps.
        runCatching {
            waitFor(20) {
                openStartedPage()
                // Only lines after printed count, so a match left by an earlier step cannot end
                // this one. Pages are opened on every poll because a call can start one after it
                // returns.
                game.results.drop(printed).any { line -> ends.any { line.startsWith(it) } }
            }
        }.onFailure { println("  (no answer)") }
        game.results.drop(printed).forEach { println("  $it") }
        // Marks every line so far as printed, so the next step starts after them.
        printed = game.results.size
    }

    /** Creates the SDK page the app started last, as Android would; true when there was one. */
    private fun openStartedPage(): Boolean {
        // nextStartedActivity takes the intent off Robolectric's queue, so each started page is
        // handled once. Any started intent makes this return true.
        val intent: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return false
        // Only the SDK's own page is built; an intent for any other activity is consumed and
        // dropped.
        if (intent.component?.className == SdkActivity::class.java.name) Robolectric.buildActivity(SdkActivity::class.java, intent).setup()
        return true
    }
}
