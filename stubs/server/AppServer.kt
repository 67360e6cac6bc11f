// Replaces the app's own server (Server.BASE) for tests and the local start: SOS alerts, family
// SOS polling, account updates, push tokens, family check-ins and the self-update page.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest

class AppServer {
    private class User(val token: String, val name: String, val family: String)
    private class Update(val seq: Long, val to: String, val title: String, val body: String)

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val users = HashMap<String, User>()
    private val alerts = ArrayList<JSONObject>()
    private val updates = ArrayList<Update>()
    private val push = HashMap<String, MutableList<String>>()
    private var seq = 0L
    private var page: Pair<String, ByteArray>? = null

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    fun start(): AppServer {
        http.createContext("/") { ex -> synchronized(this) { runCatching { handle(ex) }.onFailure { send(ex, 500, JSONObject().put("error", it.toString())) } } }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    @Synchronized fun addUser(token: String, name: String, family: String) {
        users[token] = User(token, name, family)
    }

    /** Push tokens registered by the user with this session token. */
    @Synchronized fun pushTokens(userToken: String): List<String> = push[userToken].orEmpty().toList()

    /** SOS alerts received so far: {"id","name","family","kind"} plus lat/lng/accuracy when sent. */
    @Synchronized fun alerts(): List<JSONObject> = alerts.map { JSONObject(it.toString()) }

    /** Publishes a web page; /app/version.json then names it with its SHA-256. */
    @Synchronized fun publish(version: String, html: String) {
        page = version to html.toByteArray(Charsets.UTF_8)
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val method = ex.requestMethod
        if (path == "/app/version.json" || path == "/app/index.html") {
            val (version, bytes) = page ?: return send(ex, 404, JSONObject().put("error", "nothing published"))
            if (path == "/app/index.html") return sendBytes(ex, 200, "text/html; charset=utf-8", bytes)
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            return send(ex, 200, JSONObject().put("version", version).put("sha256", sha).put("url", "$url/app/index.html"))
        }
        if (!path.startsWith("/api/")) return send(ex, 404, JSONObject().put("error", "not found"))
        val me = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.let { users[it] }
            ?: return send(ex, 401, JSONObject().put("error", "unauthorized"))
        val family = users.values.filter { it.family == me.family && it.token != me.token }
        when ("$method $path") {
            "POST /api/sos" -> {
                val b = body(ex) ?: return send(ex, 400, JSONObject().put("error", "bad json"))
                val kind = b.optString("kind").ifBlank { return send(ex, 400, JSONObject().put("error", "kind")) }
                val alert = JSONObject().put("id", "sos${alerts.size + 1}").put("name", me.name)
                    .put("family", me.family).put("kind", kind).put("from", me.token)
                for (k in listOf("lat", "lng", "accuracy")) if (b.has(k)) alert.put(k, b.get(k))
                alerts.add(alert)
                val title = if (kind == "fall") "${me.name} ربما سقط" else "${me.name} يحتاج إلى مساعدة"
                family.forEach { notifyUser(it, title, "اضغط لعرض موقعه الآن") }
                send(ex, 200, JSONObject().put("notified", family.size).put("id", alert.getString("id")))
            }
            "GET /api/family/sos" -> {
                val active = JSONArray()
                alerts.filter { it.getString("family") == me.family && it.getString("from") != me.token }
                    .forEach { active.put(JSONObject().put("id", it["id"]).put("name", it["name"]).put("kind", it["kind"])) }
                send(ex, 200, JSONObject().put("active", active))
            }
            "GET /api/me/updates" -> {
                val since = query(ex)["since"]?.toLongOrNull() ?: 0L
                val items = JSONArray()
                updates.filter { it.to == me.token && it.seq > since }
                    .forEach { items.put(JSONObject().put("id", "u${it.seq}").put("title", it.title).put("body", it.body)) }
                send(ex, 200, JSONObject().put("items", items).put("now", seq.toString()))
            }
            "POST /api/me/push" -> {
                val t = body(ex)?.optString("token").orEmpty().ifBlank { return send(ex, 400, JSONObject().put("error", "token")) }
                val list = push.getOrPut(me.token) { ArrayList() }
                if (t !in list) list.add(t)
                send(ex, 200, JSONObject().put("ok", true))
            }
            "POST /api/checkin" -> {
                val kind = body(ex)?.optString("kind")
                val text = mapOf("ok" to "أنا بخير", "arrived" to "وصلت", "home" to "وصلت البيت")[kind]
                    ?: return send(ex, 400, JSONObject().put("error", "kind"))
                family.forEach { notifyUser(it, "${me.name}: $text", "") }
                send(ex, 200, JSONObject().put("notified", family.size))
            }
            else -> send(ex, 404, JSONObject().put("error", "not found"))
        }
    }

    private fun notifyUser(u: User, title: String, body: String) {
        updates.add(Update(++seq, u.token, title, body))
    }

    private fun body(ex: HttpExchange): JSONObject? =
        runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun send(ex: HttpExchange, code: Int, json: JSONObject) =
        sendBytes(ex, code, "application/json; charset=utf-8", json.toString().toByteArray(Charsets.UTF_8))

    private fun sendBytes(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
