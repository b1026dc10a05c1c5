// Stand-in for the account server, the game server and their web pages, which can't be had here.
// A plain HTTP server on 127.0.0.1 (the JDK's own) that answers the SDK's calls from its own state;
// each area's routes are in the *Routes.kt files beside this one.
package standin.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class StandInServer(port: Int = 0) {
    val state = StandInState()
    private val routes = LinkedHashMap<String, (Call) -> Reply>()
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** "http://127.0.0.1:PORT" with no trailing slash. */
    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    /** Every request that reached the server, oldest first. */
    val calls: MutableList<Call> = java.util.Collections.synchronizedList(mutableListOf())

    fun route(path: String, handler: (Call) -> Reply) {
        routes[path] = handler
    }

    fun start(): StandInServer {
        ROUTE_SETS.forEach { it(this) }
        http.createContext("/") { exchange ->
            val uri = exchange.requestURI
            val call = Call(
                exchange.requestMethod,
                uri.path,
                parseQuery(uri.rawQuery),
                exchange.requestHeaders.mapKeys { it.key.lowercase() }.mapValues { it.value.firstOrNull().orEmpty() },
                exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            )
            calls += call
            val reply = try {
                (routes[call.path] ?: routes.entries.firstOrNull { it.key.endsWith("*") && call.path.startsWith(it.key.dropLast(1)) }?.value)
                    ?.invoke(call) ?: Reply(404, "not found", contentType = "text/plain")
            } catch (e: Exception) {
                Reply(500, e.toString(), contentType = "text/plain")
            }
            reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            exchange.responseHeaders.add("Content-Type", reply.contentType)
            val bytes = reply.body.toByteArray()
            exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            if (i < 0) URLDecoder.decode(it, "UTF-8") to ""
            else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
        }

    companion object {
        /** Each area installs its routes here. */
        val ROUTE_SETS: List<(StandInServer) -> Unit> = listOf(
            { it.installAccountRoutes() },
            { it.installWebPageRoutes() },
            { it.installGameRoutes() },
            { it.installPayRoutes() },
        )
    }
}

class Call(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: String) {
    /** The body as a JSON object, or an empty one. */
    fun json(): JsonObject = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: JsonObject()

    fun header(name: String): String? = headers[name.lowercase()]
}

class Reply(
    val status: Int = 200,
    val body: String = "",
    val headers: Map<String, String> = emptyMap(),
    val contentType: String = "application/json; charset=utf-8",
)

/** The envelope the SDKs read: {"retcode", "message", "data"}. */
fun envelope(retcode: Int, message: String, data: Any? = null, headers: Map<String, String> = emptyMap()): Reply {
    val json = JsonObject()
    json.addProperty("retcode", retcode)
    json.addProperty("message", message)
    json.add("data", com.google.gson.Gson().toJsonTree(data))
    return Reply(body = json.toString(), headers = headers)
}

fun ok(data: Any?) = envelope(0, "OK", data)
