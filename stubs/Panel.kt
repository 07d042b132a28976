/*
 * Stand-in for Najda's control-panel server (<srv_url>/index.php), which is not in this
 * repository. Written from the app's side of the protocol (Net.kt, Remote.kt); keeps everything
 * in memory. It answers the actions Net posts (config, register, ping, start, update, stop, audio,
 * tg_list, tg_unlink, tg_test), checks the app key against its settings (stubs/panel.properties)
 * and shows a tracking session at its url as JSON. Telegram is not rebuilt: opening
 * /najda/tg?code=<pair code>&name=<name> links a person the way the bot would, and what the bot
 * would send lands in that person's inbox (shown at /najda/tg?code=…). Listens on 127.0.0.1 only.
 * Alone: java -cp <test class path> stubs.PanelKt [port]
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class Panel(port: Int = 0, private val live: Boolean = false, private val file: File = File("stubs/panel.properties")) {
    class Device(val id: String, val secret: String, val code: String, var name: String)
    class Person(val id: Int, val name: String, val inbox: MutableList<String> = mutableListOf())
    class Session(val token: String, val secret: String, val device: String, val text: String) {
        val points = mutableListOf<JSONObject>(); var status = "active"; var audio = 0
    }

    val conf = load()
    val devices = ConcurrentHashMap<String, Device>()
    val links = ConcurrentHashMap<String, MutableList<Person>>()
    val sessions = ConcurrentHashMap<String, Session>()
    private var nextPerson = 1
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/najda"

    init {
        server.createContext("/najda") { ex -> handle(ex) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun load() = Properties().apply { file.reader(Charsets.UTF_8).use { load(it) } }
    private fun setting(k: String) = if (live) load().getProperty(k, "") else conf.getProperty(k, "")

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/najda")
        val q = fields(ex.requestURI.rawQuery ?: "")
        val reply = try {
            when (path) {
                "/index.php" -> api(form(ex)).toString()
                "/track" -> sessions[q["t"]]?.let { s ->
                    JSONObject().put("status", s.status).put("text", s.text).put("audio_bytes", s.audio).put("points", JSONArray(s.points)).toString(2)
                } ?: "no such session"
                "/tg" -> telegram(q["code"] ?: "", q["name"])
                else -> "نجدة — لوحة التحكم (بديل محلي)"
            }
        } catch (e: Exception) { JSONObject().put("ok", false).put("error", "server").put("msg", e.toString()).toString() }
        val bytes = reply.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun ok() = JSONObject().put("ok", true)
    private fun err(e: String) = JSONObject().put("ok", false).put("error", e)

    private fun api(f: Map<String, String>): JSONObject {
        if (f["app"] != setting("app_key")) return err("app")
        val action = f["action"] ?: ""
        if (action == "config") return ok().put("server_url", url).put("tg_bot", setting("tg_bot"))
            .put("refresh_hours", setting("refresh_hours").toInt()).put("flashlight", setting("flashlight").toBoolean())
            .put("numbers", JSONArray(setting("numbers"))).put("v", setting("v").toLong()).put("update", JSONObject(setting("update")))
        if (action == "register") return register(f)
        if (action in listOf("update", "stop", "audio")) {
            val s = sessions[f["token"]]
            if (s == null || s.secret != f["secret"] || s.status != "active") return err("session")
            when (action) {
                "update" -> s.points += point(f)
                "stop" -> { s.status = f["status"] ?: "stopped"; bot(s.device, f["text"] ?: "") }
                else -> s.audio += (f["audio"] ?: "").length
            }
            return ok()
        }
        val d = devices[f["device"]]
        if (d == null || d.secret != f["dsecret"]) return err("secret")
        if (blocked(d)) return err("blocked")
        val people = links.getOrPut(d.id) { mutableListOf() }
        return when (action) {
            "ping" -> ok().put("time", java.time.LocalTime.now().withNano(0).toString())
            "start" -> {
                val s = Session(UUID.randomUUID().toString(), UUID.randomUUID().toString(), d.id, f["text"] ?: "")
                if (f["lat"] != null) s.points += point(f)
                sessions[s.token] = s
                val track = "$url/track?t=${s.token}"
                bot(d.id, s.text + "\n📡 " + track)
                ok().put("token", s.token).put("secret", s.secret).put("url", track)
            }
            "tg_list" -> ok().put("list", JSONArray(people.map { JSONObject().put("id", it.id).put("name", it.name) }))
            "tg_unlink" -> if (people.removeIf { it.id.toString() == f["id"] }) ok() else err("notfound")
            "tg_test" -> { bot(d.id, f["text"] ?: ""); ok().put("sent", people.size) }
            else -> err("action")
        }
    }

    private fun register(f: Map<String, String>): JSONObject {
        val id = f["device"] ?: return err("device")
        val old = devices[id]
        if (old != null && old.secret != f["dsecret"]) return err("secret")
        val d = old ?: Device(id, UUID.randomUUID().toString(), (100000..999999).random().toString(), "").also { devices[id] = it }
        d.name = f["name"] ?: ""
        if (blocked(d)) return err("blocked")
        return ok().put("dsecret", if (old == null) d.secret else "").put("code", d.code).put("tg_links", links[id]?.size ?: 0)
    }

    private fun blocked(d: Device) = setting("blocked").split(',').map { it.trim() }.any { it.isNotEmpty() && (it == d.id || it == d.name) }

    private fun point(f: Map<String, String>) = JSONObject().put("t", System.currentTimeMillis())
        .also { p -> listOf("lat", "lng", "accuracy", "battery", "charging").forEach { k -> f[k]?.let { p.put(k, it) } } }

    /** What the Telegram bot would do: deliver to everyone linked to the device. */
    private fun bot(device: String, text: String) { links[device]?.forEach { it.inbox += text } }

    private fun telegram(code: String, name: String?): String {
        val d = devices.values.firstOrNull { it.code == code } ?: return "no device with this pair code"
        val people = links.getOrPut(d.id) { mutableListOf() }
        if (name == null) return JSONArray(people.map { JSONObject().put("name", it.name).put("inbox", JSONArray(it.inbox)) }).toString(2)
        people += Person(nextPerson++, name)
        return "✔ $name linked to ${d.name.ifEmpty { d.id }}"
    }

    private fun fields(s: String) = s.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    /** A url-encoded or multipart form; a file part's value is its bytes as ISO-8859-1 text. */
    private fun form(ex: HttpExchange): Map<String, String> {
        val body = String(ex.requestBody.readBytes(), Charsets.ISO_8859_1)
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        if (!type.startsWith("multipart/")) return fields(String(body.toByteArray(Charsets.ISO_8859_1)))
        val boundary = "--" + type.substringAfter("boundary=")
        return body.split(boundary).filter { "\r\n\r\n" in it }.associate { part ->
            val head = part.substringBefore("\r\n\r\n")
            val value = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val isFile = "filename=" in head
            head.substringAfter("name=\"").substringBefore('"') to
                if (isFile) value else String(value.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        }
    }
}

fun main(args: Array<String>) {
    val p = Panel(args.firstOrNull()?.toInt() ?: 8080, live = true)
    println("control-panel stand-in: ${p.url}/index.php")
}
