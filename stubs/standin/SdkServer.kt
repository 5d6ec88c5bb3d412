// Stand-in for the SDK's server, which can't be had here: a small JDK HTTP server on a free
// loopback port. It stores game ids per platform, answers temporary feed ids from the ids it holds
// and the service notice it holds, and records tracking events. Point ApiConfig.apiBaseUrl at url.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class SdkServer : AutoCloseable {
    // platform id -> game id
    val gameIds = ConcurrentHashMap<String, String>()

    // temporary feed id -> feed id
    val feedIds = ConcurrentHashMap<Long, Long>()

    // The service notice's address; none means there is no notice.
    @Volatile
    var sorryUrl: String? = null

    val events = CopyOnWriteArrayList<JSONObject>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String
        get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.trim('/').split('/')
        val body = exchange.requestBody.bufferedReader().readText()
        val method = exchange.requestMethod
        val reply: JSONObject? = when {
            method == "POST" && parts == listOf("tracking") -> JSONObject().also { events.add(JSONObject(body)) }
            parts.size < 3 || parts[0] != "lounge" -> null
            method == "PUT" && parts.size == 3 && parts[2] == "game-id" ->
                JSONObject().also { gameIds[parts[1]] = JSONObject(body).getString("gameId") }
            method == "GET" && parts.size == 5 && parts[2] == "feeds" && parts[3] == "temp" ->
                parts[4].toLongOrNull()?.let { feedIds[it] }?.let { JSONObject().put("feedId", it) }
            method == "GET" && parts.size == 3 && parts[2] == "sorry" -> sorryUrl?.let { JSONObject().put("url", it) }
            else -> null
        }
        val bytes = (reply ?: JSONObject().put("error", "not found")).toString().toByteArray()
        exchange.sendResponseHeaders(if (reply == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() {
        server.stop(0)
    }
}
