/*
 * Persists the current account and the sign-in history as JSON in one SharedPreferences file,
 * through a Gson that stores LoginType by name. The current account is cached in a volatile field
 * that init fills from storage, and getCurrentAccount falls back to storage while that cache is
 * empty. Every history change reads the whole list, edits it and passes it to writeHistory, which
 * sorts and trims, so the order and size rules hold after each write. Writes use commit and block
 * until the value is stored.
 */
package com.landaren.platform.account.oversea.sdk.manager

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.SignInHistory
import com.landaren.platform.account.oversea.sdk.domain.model.SignInHistoryItem

/**
 * The account store on the device: the current account (kept in memory and in SharedPreferences),
 * the sign-in history (newest first, at most PorteOSInfo.maxHistoryCount entries, one per aid) and
 * the last user name typed for a successful password sign-in.
 */
object AccountManager {

    private const val PREFERENCE_NAME = "porte_os_account"
    private const val KEY_CURRENT_ACCOUNT = "current_account"
    private const val KEY_SIGN_IN_HISTORY = "sign_in_history"
    private const val KEY_LAST_SIGNED_IN_USER_NAME = "last_signed_in_user_name"

    // LoginType is a sealed hierarchy of objects: it is stored by its name.
    private val gson: Gson = GsonBuilder()
        .registerTypeHierarchyAdapter(LoginType::class.java, object : TypeAdapter<LoginType>() {
            // Null becomes JSON null, and read maps it back to LoginType.UNKNOWN.
            override fun write(out: JsonWriter, value: LoginType?) {
                if (value == null) out.nullValue() else out.value(value.name)
            }

            override fun read(reader: JsonReader): LoginType {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    return LoginType.UNKNOWN
                }
                return LoginType.fromName(reader.nextString())
            }
        })
        .create()

    /**
     * Volatile, so an account set on one thread is seen by readers on other threads.
     */
    @Volatile
    private var accountInMemory: Account? = null

    /** Loads the stored account; PorteOSInfo holds [context] already. */
    @JvmStatic
    fun init(context: Context) {
        // Must run after PorteOSInfo.applicationContext is set; otherwise prefs() is null and
        // nothing loads.
        accountInMemory = readStoredAccount()
    }

    /**
     * Null until PorteOSInfo.applicationContext is set. Until then every read comes back empty and
     * every write is dropped.
     */
    private fun prefs(): SharedPreferences? =
        PorteOSInfo.applicationContext?.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)

    private fun readStoredAccount(): Account? =
        prefs()?.getString(KEY_CURRENT_ACCOUNT, null)?.let {
            // Corrupt or incompatible JSON yields null instead of throwing, so a bad stored
            // account reads as signed out.
            runCatching { gson.fromJson(it, Account::class.java) }.getOrNull()
        }

    private fun readHistory(): List<SignInHistoryItem> =
        prefs()?.getString(KEY_SIGN_IN_HISTORY, null)?.let {
            // The TypeToken keeps the element type, so Gson builds SignInHistoryItem objects
            // rather than maps. Bad JSON, or JSON null, gives an empty list.
            runCatching {
                gson.fromJson<List<SignInHistoryItem>>(it, object : TypeToken<List<SignInHistoryItem>>() {}.type)
            }.getOrNull()
        } ?: emptyList()

    private fun writeHistory(items: List<SignInHistoryItem>): Boolean {
        // Example: with maxHistoryCount 3 and times 5, 9, 1, 7, the stored list is 9, 7, 5. A
        // negative limit is clamped to 0 so take does not throw, and the history is then emptied.
        val sorted = items.sortedByDescending { it.signInTime }.take(maxOf(PorteOSInfo.maxHistoryCount, 0))
        // False when there is no context or commit fails.
        return prefs()?.edit()?.putString(KEY_SIGN_IN_HISTORY, gson.toJson(sorted))?.commit() ?: false
    }

    /** The current account: the one in memory, else the stored one. */
    @JvmStatic
    fun getCurrentAccount(): Account? = accountInMemory ?: readStoredAccount()

    /**
     * Only the cache, with no storage fallback. It is null after clearCurrentAccountInMemory even
     * while an account is stored.
     */
    @JvmStatic
    fun getCurrentAccountInMemory(): Account? = accountInMemory

    /**
     * Also true when only the stored copy exists.
     */
    @JvmStatic
    fun isSignedIn(): Boolean = getCurrentAccount() != null

    /**
     * The cache is set first, then a blocking commit follows. With no context only the cache
     * changes.
     */
    @JvmStatic
    fun updateCurrentAccount(account: Account) {
        accountInMemory = account
        prefs()?.edit()?.putString(KEY_CURRENT_ACCOUNT, gson.toJson(account))?.commit()
    }

    /** Stores the account as current and puts it at the head of the sign-in history. */
    @JvmStatic
    fun updateCurrentAccountAndSignInHistory(account: Account) {
        updateCurrentAccount(account)
        // The time is taken here, so the new entry sorts first unless another entry carries a
        // later time.
        addToHistory(account, System.currentTimeMillis())
    }

    private fun addToHistory(account: Account, signInTime: Long) {
        // Dropping any entry with the same aid keeps one entry per aid. Accounts whose aid is null
        // all match one another, so they replace each other.
        val others = readHistory().filterNot { it.account.aid == account.aid }
        writeHistory(others + SignInHistoryItem(account, signInTime))
    }

    @JvmStatic
    fun clearCurrentAccount() {
        // Clears both the cache and the stored copy. The account's history entry and the last user
        // name remain.
        accountInMemory = null
        prefs()?.edit()?.remove(KEY_CURRENT_ACCOUNT)?.commit()
    }

    @JvmStatic
    fun clearCurrentAccountInMemory() {
        // Storage is kept, so getCurrentAccount and isSignedIn still see the stored account.
        accountInMemory = null
    }

    /** The sign-in history, newest first; [excludeThirdParty] leaves out third-party accounts. */
    @JvmStatic
    fun getSignInHistory(excludeThirdParty: Boolean = false): SignInHistory {
        // The is-check matches THIRDPARTY and any subtype of it.
        val items = readHistory()
        return SignInHistory(
            if (excludeThirdParty) items.filterNot { it.account.loginType is LoginType.THIRDPARTY } else items
        )
    }

    @JvmStatic
    fun saveLastSignedInUserName(userName: String) {
        // Stored as given, including an empty string.
        prefs()?.edit()?.putString(KEY_LAST_SIGNED_IN_USER_NAME, userName)?.commit()
    }

    /**
     * Returns an empty string when nothing is stored or there is no context.
     */
    @JvmStatic
    fun getLastSignedInUserName(): String = prefs()?.getString(KEY_LAST_SIGNED_IN_USER_NAME, null) ?: ""

    @JvmStatic
    fun removeSignInHistoryByAccount(account: Account): Boolean {
        val items = readHistory()
        // Matches by equality or, when the account has an aid, by that aid. An account whose token
        // changed still removes its entry with the same aid.
        val left = items.filterNot { it.account == account || (account.aid != null && it.account.aid == account.aid) }
        // Writes only when something was removed. False means nothing matched or the write failed.
        return left.size != items.size && writeHistory(left)
    }

    @JvmStatic
    fun removeSignInHistoryByAid(aid: String): Boolean {
        val items = readHistory()
        // Matches by aid alone, whatever the rest of the account holds.
        val left = items.filterNot { it.account.aid == aid }
        return left.size != items.size && writeHistory(left)
    }

    /**
     * Clears only the history; the current account and the last user name stay.
     */
    @JvmStatic
    fun clearSignInHistory(): Boolean = prefs()?.edit()?.remove(KEY_SIGN_IN_HISTORY)?.commit() ?: false

    /** Makes an account of the game SDK the current one, signed in at [lastSignedInTimeMillis]. */
    @JvmStatic
    fun migrateMDKAccountToCurrentAccount(account: Account?, lastSignedInTimeMillis: Long) {
        // A null account leaves both the current account and the history untouched.
        if (account == null) return
        updateCurrentAccount(account)
        // Uses the given time rather than now, so the migrated entry sorts by when it was really
        // last used.
        addToHistory(account, lastSignedInTimeMillis)
    }

    /** Adds the game SDK's accounts to the history; an aid already in the history keeps its entry. */
    @JvmStatic
    fun migrateMDKAccountsToSignInHistory(signInHistory: SignInHistory) {
        val items = readHistory()
        // Existing entries win: an incoming aid already present is skipped, and distinctBy keeps
        // the first of any incoming duplicates. Example: history {A} plus incoming {A, B, B'}
        // gives {A, B}, which writeHistory then sorts and trims.
        val known = items.map { it.account.aid }.toSet()
        writeHistory(items + signInHistory.data.filterNot { it.account.aid in known }.distinctBy { it.account.aid })
    }

    /** Keeps the game token on the current account and drops its SToken (also in its history entry). */
    @JvmStatic
    fun updateGameTokenAndDeleteSToken(gameToken: String) {
        val account = getCurrentAccount() ?: return
        // copy changes only gameToken and sToken; every other field carries over.
        val updated = account.copy(gameToken = gameToken, sToken = null)
        updateCurrentAccount(updated)
        val items = readHistory()
        // The history is rewritten only when the account already has an entry, so this method
        // never adds one.
        if (items.any { it.account.aid == updated.aid }) {
            writeHistory(items.map { if (it.account.aid == updated.aid) it.copy(account = updated) else it })
        }
    }
}
