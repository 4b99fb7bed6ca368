// Stand-in for the servers the app calls and which can't be had here: api.service-host.example,
// api.gatecheck.example, api.screening-service.example, api.healthid.example and rest.smsportal.com.
// One in-memory HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver and Gson); every answer is
// computed from its state. start() also installs the setting that points those https addresses at it:
// a URLStreamHandlerFactory that sends them to http://127.0.0.1:<system property healthid.stub.port>,
// so the app's URLs stay as written. Organisations are added with addOrganisation; SMS land in inbox.
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors

object StubServer {
    const val PORT_SETTING = "healthid.stub.port"
    val hosts = setOf("api.service-host.example", "api.gatecheck.example", "api.screening-service.example",
        "api.healthid.example", "rest.smsportal.com")

    class User(val id: Int, val mobile: String) {
        var name = ""
        var surname = ""
        var email = ""
        var deviceToken: String? = null
        var selfieUrl: String? = null
        var token: String? = null
        var clientToken: String? = null
        var gateToken: String? = null
        var emailVerified: Boolean? = null
        var valid = true
    }

    class Organisation(val name: String, val gateCode: String, val clientToken: String)

    class Screening(val id: Int, val scannedId: Int, val en: Long, val scanner: User, val temperature: Double,
                    val symptoms: List<Boolean>, val details: List<String>)

    val users = mutableListOf<User>()
    val organisations = mutableListOf<Organisation>()
    val screenings = mutableListOf<Screening>()
    val inbox = mutableMapOf<String, MutableList<String>>()
    val smsAccountToken = newToken()

    private val gson = GsonBuilder().serializeNulls().create()
    private var server: HttpServer? = null

    @Synchronized
    fun start() {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { respond(it) }
                executor = Executors.newCachedThreadPool()
                start()
            }
        }
        if (System.getProperty(PORT_SETTING) == null) installUrlSetting()
        System.setProperty(PORT_SETTING, server!!.address.port.toString())
    }

    /** Closes the port: the app's calls then fail as with no network. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    fun addOrganisation(name: String, gateCode: String, clientToken: String) =
        Organisation(name, gateCode, clientToken).also { organisations.add(it) }

    /** A new user, or the user of an already registered mobile signed back in; a new token each time. */
    @Synchronized
    fun signUp(name: String, surname: String, email: String, mobile: String, deviceToken: String?, selfieUrl: String?): User {
        val user = userOf(mobile)
        user.name = name
        user.surname = surname
        user.email = email
        user.deviceToken = deviceToken
        user.selfieUrl = selfieUrl
        user.token = newToken()
        return user
    }

    private fun userOf(mobile: String) = users.find { it.mobile == mobile } ?: User(users.size + 1, mobile).also { users.add(it) }

    private fun newToken() = UUID.randomUUID().toString().replace("-", "")

    private fun installUrlSetting() {
        val https = URL("https://localhost/")
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    if (u.host in hosts) URL("http", "127.0.0.1", System.getProperty(PORT_SETTING).toInt(), u.file).openConnection()
                    else URL(https, u.toExternalForm()).openConnection()
            }
        }
    }

    private fun respond(exchange: HttpExchange) {
        val (status, body) = try {
            synchronized(this) { route(exchange) }
        } catch (e: Exception) {
            400 to mapOf("error" to e.toString())
        }
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun form(exchange: HttpExchange): Map<String, String> =
        String(exchange.requestBody.readBytes()).split("&").filter { it.isNotEmpty() }.associate {
            val pair = it.split("=", limit = 2)
            URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
        }

    private fun route(exchange: HttpExchange): Pair<Int, Any> {
        // Split before decoding, as a server does, so an encoded "/" stays inside its segment
        val path = exchange.requestURI.rawPath.trim('/').split("/").map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        val post = exchange.requestMethod == "POST"
        val key = exchange.requestHeaders.getFirst("X-USER-KEY")
        val me = users.find { it.token != null && it.token == key }
        val denied = 401 to mapOf("error" to "unknown X-USER-KEY")
        return when {
            post && path == listOf("user", "signup") -> {
                val f = form(exchange)
                if (f["name"].isNullOrEmpty() || f["mobile"].isNullOrEmpty()) return 400 to mapOf("error" to "name and mobile are required")
                val u = signUp(f["name"]!!, f["surname"].orEmpty(), f["email"].orEmpty(), f["mobile"]!!, f["device_token"], f["selfie_url"])
                200 to mapOf("user" to mapOf("id" to u.id, "token" to u.token, "client_token" to u.clientToken, "gate_token" to u.gateToken))
            }
            path.size == 2 && path[0] == "user" -> {
                if (me == null || me.id.toString() != path[1]) return denied
                200 to mapOf("user" to listOf(mapOf("gate_token" to me.gateToken, "email_verified" to me.emailVerified,
                    "device_token" to me.deviceToken, "is_valid" to me.valid)))
            }
            post && path == listOf("sms", "token") -> {
                val clientToken = form(exchange)["client_token"]
                if (organisations.none { it.clientToken == clientToken }) return 401 to mapOf("error" to "unknown client")
                200 to mapOf("token" to smsAccountToken)
            }
            post && path == listOf("v1", "bulkmessages") -> {
                if (exchange.requestHeaders.getFirst("authorization") != "Basic $smsAccountToken") return 401 to mapOf("error" to "bad account token")
                val messages = JsonParser.parseString(String(exchange.requestBody.readBytes())).asJsonObject.getAsJsonArray("messages")
                messages.forEach {
                    val m = it.asJsonObject
                    inbox.getOrPut(m.get("destination").asString) { mutableListOf() }.add(m.get("content").asString)
                }
                200 to mapOf("messages" to messages.size())
            }
            post && path == listOf("client", "verify") -> {
                val f = form(exchange)
                if (organisations.none { it.clientToken == f["client_token"] } || f["mobile"].isNullOrEmpty()) return 200 to mapOf("client_valid" to false)
                val u = userOf(f["mobile"]!!)
                if (u.token == null) u.token = newToken()
                200 to mapOf("client_valid" to true, "user" to mapOf("token" to u.token, "id" to u.id))
            }
            me == null -> denied
            path.size == 2 && path[0] == "gate_code" -> {
                val organisation = organisations.find { it.gateCode == path[1] } ?: return 200 to mapOf("status" to 404)
                me.clientToken = organisation.clientToken
                me.gateToken = newToken()
                200 to mapOf("status" to 200, "client_token" to me.clientToken, "gate_token" to me.gateToken)
            }
            path.size >= 13 && path[0] == "session" -> {
                val s = path.drop(1)
                val screening = Screening(screenings.size + 1, s[0].toInt(), s[1].toLong(), me, s[6].toDoubleOrNull() ?: 0.0,
                    s.subList(7, 12).map { it.toBoolean() }, s.drop(12))
                screenings.add(screening)
                200 to mapOf("status" to 200, "id" to screening.id)
            }
            path.size == 3 && path[0] == "sessions" && path[1] == "user_sessions" -> {
                val u = users.find { it.id.toString() == path[2] } ?: return 404 to mapOf("error" to "no such user")
                val sessions = screenings.filter { it.scannedId == u.id }.sortedWith(compareBy({ -it.en }, { -it.id })).map {
                    mapOf("id" to it.id, "en" to it.en, "timestamp" to Instant.ofEpochSecond(it.en).toString(),
                        "temperature" to it.temperature, "dry_cough" to it.symptoms[0], "fatigue" to it.symptoms[1],
                        "short_breath" to it.symptoms[2], "sore_throat" to it.symptoms[3], "eyes_red" to it.symptoms[4],
                        "scanner_name" to it.scanner.name, "scanner_surname" to it.scanner.surname,
                        "scanner_id" to it.scanner.id, "scanner_id_number" to "")
                }
                200 to mapOf("user" to mapOf("id" to u.id, "name" to u.name, "surname" to u.surname, "selfie_url" to (u.selfieUrl ?: "")),
                    "sessions" to sessions)
            }
            else -> 404 to mapOf("error" to "no such call")
        }
    }
}
