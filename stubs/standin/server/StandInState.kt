// Stand-in for the account server's store (see StandInServer.kt): its accounts, tokens and the codes it "sends".
package standin.server

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

class StandInState {
    private val ids = AtomicLong(100_000)
    val accounts: MutableList<StandInAccount> = java.util.Collections.synchronizedList(mutableListOf())

    /** The codes the server has "sent", by email address or phone number; a test or run reads them here. */
    val sentCodes: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

    /** Server-wide rules (for example "captcha_sign_up", "third_party_optimization"), beside each account's own flags. */
    val flags: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())

    /** The action tickets the server has issued (reactivate, bind email, risk verify, real name, sign-up, ...), by ticket. */
    val tickets: MutableMap<String, StandInTicket> = java.util.concurrent.ConcurrentHashMap()

    /** The third-party sign-ins the third-party stand-ins have made, by the token they handed out. */
    val thirdPartyTokens: MutableMap<String, ThirdPartyUser> = java.util.concurrent.ConcurrentHashMap()

    /** The report batches the SDK has uploaded, oldest first, as JSON text. */
    val reports: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** Static config: feature switches turned off, and the diagnostics config. */
    val disabledSwitches: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())
    @Volatile var diagnosticsEnabled: Boolean = true
    val diagnosticsDisabledPaths: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** A/B test: the share (0..100) of devices put in the ui_v2 group. */
    @Volatile var uiV2Percent: Int = 50

    fun newId(): Long = ids.incrementAndGet()

    /** A new action ticket of this kind for the account with [aid] (0: none yet, e.g. an email sign-up). */
    fun newTicket(kind: String, aid: Long, data: Map<String, String> = emptyMap()): String =
        UUID.randomUUID().toString().replace("-", "").also { tickets[it] = StandInTicket(kind, aid, data.toMutableMap()) }

    /** The ticket if it exists and is of this kind. */
    fun ticket(kind: String, value: String): StandInTicket? = tickets[value]?.takeIf { it.kind == kind }

    fun addAccount(email: String, password: String, name: String = email): StandInAccount =
        StandInAccount(newId(), email, password, name).also { accounts += it }

    fun account(aid: Long): StandInAccount? = accounts.firstOrNull { it.aid == aid }

    fun byName(name: String): StandInAccount? =
        if (name.isEmpty()) null else accounts.firstOrNull { it.email.equals(name, true) || it.name == name }

    /** A new random token (STokens are version 2: "v2_...") of this kind ("stoken", "game_token", "ltoken", "cookie_token", "reactivate_ticket", ...) for the account. */
    fun issueToken(account: StandInAccount, kind: String): String =
        ((if (kind == "stoken") "v2_" else "") + UUID.randomUUID().toString().replace("-", "")).also { account.tokens[kind] = it }

    fun byToken(kind: String, value: String): StandInAccount? = accounts.firstOrNull { it.tokens[kind] == value && value.isNotEmpty() }
}

class StandInAccount(val aid: Long, var email: String, var password: String, var name: String = email) {
    val mid: String = "mid$aid"

    /** Challenges armed on this account (for example "captcha", "risk_verify", "ban"): each rule reads its own flag. */
    val flags: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())

    /** The tokens issued to this account, by kind. */
    val tokens: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

    /** Linked third-party accounts: type code to the third party's user id. */
    val thirdParties: MutableMap<Int, String> = java.util.concurrent.ConcurrentHashMap()

    /** Anything else an area's routes keep on the account. */
    val extra: MutableMap<String, Any> = java.util.concurrent.ConcurrentHashMap()
}

/** An action ticket: its kind, the account it is for (0: none), whether its check was passed, and what it carries. */
class StandInTicket(val kind: String, val aid: Long, val data: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()) {
    @Volatile var verified: Boolean = false
}

/** A user signed in at a third party: the type ("google", "facebook", "twitter"), the user id and the email the third party gives. */
data class ThirdPartyUser(val type: String, val userId: String, val email: String?)
