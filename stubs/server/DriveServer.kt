// Replaces Google's OAuth token endpoint and the Drive v3 files API (appData space) that
// DriveBackup calls: multipart upload, list with q/orderBy/pageSize/fields, alt=media download,
// delete. Only tokens it issued and hasn't expired are accepted; files are per account.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID

class DriveServer {
    private class DFile(val id: String, val account: String, val name: String, val parents: List<String>,
                        val data: ByteArray, val modified: Long)

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val tokens = HashMap<String, String>() // live token -> account
    private val files = ArrayList<DFile>()
    private var lastModified = 0L

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    fun start(): DriveServer {
        http.createContext("/") { ex -> synchronized(this) { runCatching { handle(ex) }.onFailure { err(ex, 500, it.toString()) } } }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    /** Every token issued so far stops working (401), as when access tokens expire. */
    @Synchronized fun expireTokens() = tokens.clear()

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = query(ex)
        // Any non-blank account field gets a fresh token here, with no client, secret or grant
        // checked, unlike Google's OAuth token endpoint, which requires a grant_type and
        // credentials.
        if (ex.requestMethod == "POST" && path == "/token") {
            val form = parse(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val account = form["account"].orEmpty().ifBlank { return err(ex, 400, "account") }
            val token = "ya29." + UUID.randomUUID()
            tokens[token] = account
            return json(ex, 200, JSONObject().put("access_token", token).put("scope", form["scope"].orEmpty()))
        }
        val account = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            ?: return err(ex, 401, "Invalid Credentials")
        val fields = q["fields"]
        when {
            ex.requestMethod == "POST" && path == "/upload/drive/v3/files" -> {
                if (q["uploadType"] != "multipart") return err(ex, 400, "uploadType")
                val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
                    .ifBlank { return err(ex, 400, "boundary") }
                // Byte-preserving split of the multipart/related body into metadata and media.
                val parts = String(ex.requestBody.readBytes(), Charsets.ISO_8859_1).split("--$boundary")
                    .drop(1).filter { !it.startsWith("--") }
                if (parts.size != 2) return err(ex, 400, "multipart needs 2 parts")
                val (metaPart, media) = parts.map { it.substringAfter("\r\n\r\n").removeSuffix("\r\n") }
                val m = JSONObject(String(metaPart.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8))
                val parents = m.optJSONArray("parents")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
                // Strictly increasing times, even for two uploads within one millisecond.
                lastModified = maxOf(System.currentTimeMillis(), lastModified + 1)
                val f = DFile(UUID.randomUUID().toString(), account, m.optString("name", "Untitled"), parents,
                    media.toByteArray(Charsets.ISO_8859_1), lastModified)
                files.add(f)
                json(ex, 200, meta(f, fields))
            }
            ex.requestMethod == "GET" && path == "/drive/v3/files" -> {
                val appData = q["spaces"].orEmpty().split(',').contains("appDataFolder")
                var list = files.filter { it.account == account && ("appDataFolder" in it.parents) == appData }
                // Only clauses of the form name contains '...' and trashed = false, joined by and,
                // are understood; any other clause gives 400 here, where Drive accepts its full
                // query language.
                for (clause in q["q"].orEmpty().split(" and ").map { it.trim() }.filter { it.isNotEmpty() }) {
                    val contains = Regex("name contains '(.*)'").matchEntire(clause)
                    list = when {
                        contains != null -> list.filter { it.name.contains(contains.groupValues[1]) }
                        clause == "trashed = false" -> list
                        else -> return err(ex, 400, "Invalid Value: q")
                    }
                }
                // Only one sort key is read: orderBy "modifiedTime desc,name" splits into
                // "modifiedTime" and "desc,name", so it sorts by modifiedTime ascending here,
                // while Drive accepts several comma-separated keys.
                val order = q["orderBy"].orEmpty().split(' ')
                list = when (order[0]) {
                    "modifiedTime" -> list.sortedBy { it.modified }
                    "name" -> list.sortedBy { it.name }
                    "" -> list
                    else -> return err(ex, 400, "Invalid Value: orderBy")
                }
                if (order.getOrNull(1) == "desc") list = list.reversed()
                val arr = JSONArray()
                // No nextPageToken is returned, so files beyond pageSize (100 when absent) are
                // dropped, where Drive would page them.
                list.take(q["pageSize"]?.toIntOrNull() ?: 100).forEach { arr.put(meta(it, fields?.substringAfter("files(")?.substringBefore(")"))) }
                json(ex, 200, JSONObject().put("files", arr))
            }
            path.startsWith("/drive/v3/files/") -> {
                val f = files.firstOrNull { it.account == account && it.id == path.removePrefix("/drive/v3/files/") }
                    ?: return err(ex, 404, "File not found")
                when {
                    ex.requestMethod == "DELETE" -> { files.remove(f); ex.sendResponseHeaders(204, -1); ex.close() }
                    ex.requestMethod == "GET" && q["alt"] == "media" -> {
                        ex.responseHeaders.set("Content-Type", "application/octet-stream")
                        ex.sendResponseHeaders(200, if (f.data.isEmpty()) -1 else f.data.size.toLong())
                        ex.responseBody.use { it.write(f.data) }
                    }
                    ex.requestMethod == "GET" -> json(ex, 200, meta(f, fields))
                    else -> err(ex, 405, "method")
                }
            }
            else -> err(ex, 404, "not found")
        }
    }

    private fun meta(f: DFile, fields: String?): JSONObject {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        val all = JSONObject().put("id", f.id).put("name", f.name).put("size", f.data.size.toString())
            .put("modifiedTime", fmt.format(Date(f.modified))).put("kind", "drive#file")
        if (fields.isNullOrBlank()) return all
        return JSONObject().apply { fields.split(',').map { it.trim() }.forEach { if (all.has(it)) put(it, all[it]) } }
    }

    private fun query(ex: HttpExchange) = parse(ex.requestURI.rawQuery.orEmpty())

    private fun parse(s: String): Map<String, String> = s.split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun err(ex: HttpExchange, code: Int, msg: String) =
        json(ex, code, JSONObject().put("error", JSONObject().put("code", code).put("message", msg)))

    private fun json(ex: HttpExchange, code: Int, j: JSONObject) {
        val b = j.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=UTF-8")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }
}
