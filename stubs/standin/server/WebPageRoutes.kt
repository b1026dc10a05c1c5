// Stand-in for the account web pages (email sign-up, forgot password, user center, bind email, third-party OAuth,
// VN real-name and risk verification) and the form calls they make, which can't be had here.
// Plain HTML: each page talks to the SDK through the JS bridge `MiHoYoSDKInvoke` and ends by handing its result
// back with `resultCallback` (or `closeWeb`); in a browser tab (no bridge) the OAuth page redirects to the app's scheme.
package standin.server

import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.CommonResponse
import com.landaren.platform.account.oversea.sdk.manager.ThirdPartyType
import java.util.UUID

fun StandInServer.installWebPageRoutes() {
    WEB_PAGES.forEach { (name, body) ->
        route("/single-page/$name") { Reply(body = webPage(body), contentType = "text/html; charset=utf-8") }
    }

    // Sends a code to the email given, or to the email of the ticket's account.
    route("/web/api/send_code") { call ->
        val body = call.json()
        val email = body.str("email").ifEmpty { ticketAccount(body.str("action_ticket"))?.email.orEmpty() }
        if (email.isEmpty()) return@route envelope(CommonResponse.RETCODE_BAD_REQUEST, "email is empty")
        state.sentCodes[email] = (100000..999999).random().toString()
        ok(mapOf("email" to email))
    }

    route("/web/api/email_register") { call ->
        val body = call.json()
        val email = body.str("email")
        when {
            !checkCode(email, body.str("code")) -> envelope(CommonResponse.RETCODE_VERIFICATION_CODE_INVALID, "wrong code")
            state.byName(email) != null -> envelope(CommonResponse.RETCODE_EMAIL_REGISTERED, "email already registered")
            body.str("password").length < 8 -> envelope(CommonResponse.RETCODE_NEED_STRONG_PASSWORD, "password too short")
            else -> ok(loginData(state.addAccount(email, body.str("password"))))
        }
    }

    route("/web/api/reset_password") { call ->
        val body = call.json()
        val account = state.byName(body.str("email"))
        when {
            account == null -> envelope(CommonResponse.RETCODE_BAD_REQUEST, "no such account")
            !checkCode(account.email, body.str("code")) -> envelope(CommonResponse.RETCODE_VERIFICATION_CODE_INVALID, "wrong code")
            body.str("password").length < 8 -> envelope(CommonResponse.RETCODE_NEED_STRONG_PASSWORD, "password too short")
            else -> {
                account.password = body.str("password")
                // A protective ban is lifted by the owner's password reset.
                account.flags.remove("protective_ban")
                ok(mapOf("email" to account.email))
            }
        }
    }

    route("/web/api/bind_email") { call ->
        val body = call.json()
        val ticket = body.str("action_ticket")
        val account = ticketAccount(ticket)
        val email = body.str("email")
        when {
            account == null -> envelope(CommonResponse.RETCODE_ACTION_TICKET_INVALID, "action ticket invalid")
            !checkCode(email, body.str("code")) -> envelope(CommonResponse.RETCODE_VERIFICATION_CODE_INVALID, "wrong code")
            state.byName(email).let { it != null && it != account } -> envelope(CommonResponse.RETCODE_EMAIL_REGISTERED, "email already bound")
            else -> {
                account.email = email
                account.flags.remove("bind_email")
                state.tickets.remove(ticket)
                ok(mapOf("email" to email))
            }
        }
    }

    route("/web/api/vn_realname") { call ->
        val body = call.json()
        val ticket = body.str("action_ticket")
        val account = ticketAccount(ticket)
        when {
            account == null -> envelope(CommonResponse.RETCODE_ACTION_TICKET_INVALID, "action ticket invalid")
            body.str("name").isBlank() || !body.str("id_number").matches(Regex("\\d{9}|\\d{12}")) ->
                envelope(CommonResponse.RETCODE_BAD_REQUEST, "name or id number invalid")
            else -> {
                account.extra["realname"] = body.str("name")
                state.tickets[ticket]?.verified = true
                ok(null)
            }
        }
    }

    // Risk verification by a code sent to the account's email.
    route("/web/api/risk_verify") { call ->
        val body = call.json()
        val ticket = body.str("action_ticket")
        val account = ticketAccount(ticket)
        when {
            account == null -> envelope(CommonResponse.RETCODE_ACTION_TICKET_INVALID, "action ticket invalid")
            !checkCode(account.email, body.str("code")) -> envelope(CommonResponse.RETCODE_VERIFICATION_CODE_INVALID, "wrong code")
            else -> {
                state.tickets[ticket]?.verified = true
                ok(null)
            }
        }
    }

    // The third party's consent screen: issues a token for the user name typed in, with the email given (if any).
    route("/web/api/oauth_authorize") { call ->
        val body = call.json()
        val type = body.str("route")
        val user = body.str("user").trim()
        if (user.isEmpty() || body.str("client_id").isEmpty() || ThirdPartyType.entries.none { it.name.equals(type, true) }) {
            return@route envelope(CommonResponse.RETCODE_BAD_REQUEST, "user or client_id missing")
        }
        val token = "$type-$user-" + UUID.randomUUID().toString().replace("-", "")
        state.thirdPartyTokens[token] = ThirdPartyUser(type.lowercase(), user, body.str("email").trim().ifEmpty { null })
        ok(mapOf("token" to token))
    }

    // User center: the signed-in account is named by aid + stoken.
    route("/web/api/user_center/*") { call ->
        val body = call.json()
        val account = state.byToken("stoken", body.str("stoken"))?.takeIf { it.aid.toString() == body.str("aid") }
            ?: return@route envelope(CommonResponse.RETCODE_TOKEN_INVALID, "token invalid")
        when (call.path.substringAfterLast('/')) {
            "info" -> ok(mapOf("email" to account.email, "name" to account.name, "third_parties" to account.thirdParties.keys))
            "change_password" -> if (account.password != body.str("old_password")) {
                envelope(CommonResponse.RETCODE_WRONG_ACCOUNT_PASSWORD, "wrong password")
            } else if (body.str("password").length < 8) {
                envelope(CommonResponse.RETCODE_NEED_STRONG_PASSWORD, "password too short")
            } else {
                account.password = body.str("password")
                account.tokens.clear()
                ok(null)
            }
            "delete" -> {
                state.accounts.remove(account)
                ok(null)
            }
            "link" -> {
                val type = ThirdPartyType.entries.firstOrNull { it.name.equals(body.str("third_party"), true) }
                val user = state.thirdPartyTokens[body.str("token")]
                if (type == null || user == null) {
                    envelope(CommonResponse.RETCODE_THIRD_PARTY_BIND_ERROR, "third-party token invalid")
                } else {
                    account.thirdParties[type.typeCode] = user.userId
                    ok(null)
                }
            }
            else -> envelope(CommonResponse.RETCODE_BAD_REQUEST, "unknown action")
        }
    }
}

private fun com.google.gson.JsonObject.str(name: String): String =
    get(name)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

private fun StandInServer.ticketAccount(ticket: String): StandInAccount? =
    state.tickets[ticket]?.let { state.account(it.aid) }

/** A code is good once: it must be the last one sent to this email. */
private fun StandInServer.checkCode(email: String, code: String): Boolean =
    code.isNotEmpty() && state.sentCodes[email] == code && state.sentCodes.remove(email) != null

private fun webPage(body: String) = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
<style>body{font-family:sans-serif;margin:16px}input,button{display:block;margin:8px 0;width:100%}#msg{color:#c00}</style>
<script>$WEB_SDK</script></head>
<body>$body<p id="msg"></p></body></html>"""

/**
 * The pages' bridge glue: `invoke(method, params, cb)` posts to the SDK, whose callbacks arrive through
 * `miHoYoGameJSSDK.publish`; `api(path, body, done, fail)` posts a form with the SDK's headers (a refusal goes
 * to `fail`, or is shown); `finish(result)` hands the page's result back.
 */
private const val WEB_SDK = """
var q = new URLSearchParams(location.search), cbs = {}, seq = 0, listeners = {};
window.miHoYoGameJSSDK = { publish: function (e) {
  if (e.type === 'callback') { var f = cbs[e.callbackId]; delete cbs[e.callbackId]; if (f) f(e.data); return 'ok'; }
  if (e.type === 'accountActionBack') { return window.onBack ? window.onBack() : null; }
  if (listeners[e.type]) { listeners[e.type](e.data); return 'ok'; }
  return null; } };
function hasBridge() { return typeof MiHoYoSDKInvoke !== 'undefined'; }
function invoke(method, params, cb) {
  var id = cb ? 'cb' + (++seq) : '';
  if (cb) cbs[id] = cb;
  MiHoYoSDKInvoke.postMessage(JSON.stringify({method: method, params: params || {}, callbackId: id}));
}
function byId(id) { return document.getElementById(id); }
function val(id) { return byId(id).value; }
function show(msg) { byId('msg').textContent = msg; }
function api(path, body, done, fail) {
  var send = function (headers) {
    var x = new XMLHttpRequest();
    x.open('POST', path);
    x.setRequestHeader('Content-Type', 'application/json');
    for (var k in (headers || {})) x.setRequestHeader(k, headers[k]);
    x.onload = function () { var r = JSON.parse(x.responseText); if (r.retcode === 0) done(r.data); else (fail || function () { show(r.message); })(r); };
    x.onerror = function () { show('network error'); };
    x.send(JSON.stringify(body));
  };
  if (hasBridge()) invoke('getHTTPRequestHeaders', {}, send); else send({});
}
function ticketInfo(done) { invoke('getActionTicketInfo', {}, done); }
function finish(result) { invoke('resultCallback', result || {}); }
function closeWeb(code) { invoke('closeWeb', {code: code}); }
"""

private val WEB_PAGES = mapOf(
    "email-register.html" to """
<h3>Sign up with email</h3>
<input id="email" type="email" placeholder="Email"><button onclick="api('/web/api/send_code', {email: val('email')}, function () { show('Code sent'); })">Send code</button>
<input id="code" placeholder="Code"><input id="password" type="password" placeholder="Password (8+ characters)">
<button onclick="api('/web/api/email_register', {email: val('email'), code: val('code'), password: val('password')}, function (data) { finish({email: val('email'), data: data}); })">Sign up</button>
<button onclick="closeWeb(-20452)">Cancel</button>""",

    "forgot-password.html" to """
<h3>Reset password</h3>
<input id="email" type="email" placeholder="Email"><button onclick="api('/web/api/send_code', {email: val('email')}, function () { show('Code sent'); })">Send code</button>
<input id="code" placeholder="Code"><input id="password" type="password" placeholder="New password (8+ characters)">
<button onclick="api('/web/api/reset_password', {email: val('email'), code: val('code'), password: val('password')}, function () { finish({email: val('email')}); })">Reset</button>
<button onclick="closeWeb(-20452)">Cancel</button>
<script>byId('email').value = q.get('account') || '';</script>""",

    "bind-email.html" to """
<h3>Bind an email to your account</h3>
<input id="email" type="email" placeholder="Email"><button onclick="api('/web/api/send_code', {email: val('email')}, function () { show('Code sent'); })">Send code</button>
<input id="code" placeholder="Code">
<button onclick="ticketInfo(function (t) { api('/web/api/bind_email', {action_ticket: t.action_ticket, email: val('email'), code: val('code')}, function (data) { finish(data); }); })">Bind</button>
<button onclick="closeWeb(-20452)">Later</button>""",

    "vn-realname.html" to """
<h3>Identity verification</h3>
<input id="name" placeholder="Full name"><input id="id_number" placeholder="ID number (9 or 12 digits)">
<button onclick="ticketInfo(function (t) { api('/web/api/vn_realname', {action_ticket: t.action_ticket, name: val('name'), id_number: val('id_number')}, function () { finish({}); }); })">Submit</button>
<button onclick="closeWeb(-20453)">Cancel</button>""",

    "risk-verify.html" to """
<h3>Verify it's you</h3><p>A code will be sent to the email of your account.</p>
<button onclick="ticketInfo(function (t) { api('/web/api/send_code', {action_ticket: t.action_ticket}, function () { show('Code sent'); }); })">Send code</button>
<input id="code" placeholder="Code">
<button onclick="ticketInfo(function (t) { api('/web/api/risk_verify', {action_ticket: t.action_ticket, code: val('code')}, function () { finish({action_type: t.action_type}); }); })">Verify</button>
<button onclick="closeWeb(-20451)">Cancel</button>""",

    "third-party-oauth.html" to """
<h3>Authorize the app</h3><p>Sign in to <span id="route"></span> to continue.</p>
<input id="user" placeholder="User name"><input id="email" type="email" placeholder="Email (optional)">
<button onclick="api('/web/api/oauth_authorize', {route: q.get('route'), client_id: q.get('client_id'), user: val('user'), email: val('email')}, function (data) {
  if (q.get('callback_method') === 'deeplink') location.href = q.get('scheme') + '?message_id=' + encodeURIComponent(q.get('message_id')) + '&token=' + encodeURIComponent(data.token);
  else finish({message_id: q.get('message_id'), token: data.token}); })">Authorize</button>
<button onclick="hasBridge() ? closeWeb(-20452) : history.back()">Cancel</button>
<script>byId('route').textContent = q.get('route');</script>""",

    "user-center.html" to """
<h3>Account</h3><p id="who"></p>
<input id="old_password" type="password" placeholder="Current password"><input id="password" type="password" placeholder="New password">
<button onclick="call('change_password', {old_password: val('old_password'), password: val('password')}, 'password_changed')">Change password</button>
<button onclick="link('twitter')">Link Twitter</button><button onclick="link('google')">Link Google</button><button onclick="link('facebook')">Link Facebook</button>
<button onclick="finish({action: 'account_switched'})">Switch account</button>
<button onclick="call('delete', {}, 'account_deleted')">Delete account</button>
<button onclick="closeWeb(0)">Close</button>
<script>
function call(path, body, action, done) {
  ticketInfo(function (t) {
    body.aid = t.aid; body.stoken = t.stoken;
    api('/web/api/user_center/' + path, body, function (data) { if (action) finish({action: action}); if (done) done(data); },
      function (r) { if (r.retcode === ${CommonResponse.RETCODE_TOKEN_INVALID}) finish({action: 'token_invalid'}); else show(r.message); });
  });
}
function link(type) { finish({action: 'need_third_token', third_party: type}); }
listeners.thirdToken = function (d) { call('link', {third_party: d.third_party, token: d.token}, null, function () { show(d.third_party + ' linked'); }); };
listeners.thirdTokenFailure = function (d) { show(d.message || 'failed'); };
call('info', {}, null, function (d) { byId('who').textContent = d.email; });
</script>"""
)
