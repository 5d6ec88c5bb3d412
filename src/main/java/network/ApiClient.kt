/*
 * One lazily created client, reached through getInstance, builds Call objects. enqueue runs the
 * HTTP exchange on a cached thread pool, parses the JSON reply and posts the result or error to
 * the main looper. Api implementations bind to the client through create.
 */
package network

import android.os.Handler
import android.os.Looper
import config.ApiConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Talks JSON to the SDK's server at ApiConfig.apiBaseUrl. Requests run off the main thread; the
 * answer or the error is delivered on it.
 */
class ApiClient private constructor() {

    private val executor = Executors.newCachedThreadPool()

    // A service that create binds to this client (each service's companion object).
    interface Api<T> {
        fun bind(client: ApiClient): T
    }

    fun <T> create(api: Api<T>): T = api.bind(this)

    fun <T> call(method: String, path: String, body: JSONObject?, parse: (JSONObject) -> T) =
        Call(method, path, body, parse)

    inner class Call<T>(
        private val method: String,
        private val path: String,
        private val body: JSONObject?,
        private val parse: (JSONObject) -> T
    ) {
        // runCatching turns network errors, non-2xx statuses and parse failures alike into
        // onError; neither callback runs on the worker thread.
        fun enqueue(onResponse: (T) -> Unit, onError: (Throwable) -> Unit) {
            executor.execute {
                val result = runCatching { parse(execute()) }
                Handler(Looper.getMainLooper()).post { result.fold(onResponse, onError) }
            }
        }

        private fun execute(): JSONObject {
            // The base URL is read when the request runs, so an ApiConfig change affects calls not
            // yet executed.
            val connection = URL(ApiConfig.apiBaseUrl + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val code = connection.responseCode
                // For example, a 404 on GET /x throws "HTTP 404 for GET /x".
                if (code !in 200..299) throw IOException("HTTP $code for $method $path")
                val text = connection.inputStream.bufferedReader().use { it.readText() }
                // An empty or whitespace body gives an empty object, so replies without content
                // still parse.
                return if (text.isBlank()) JSONObject() else JSONObject(text)
            } finally {
                // Also runs when the status check throws.
                connection.disconnect()
            }
        }
    }

    companion object {
        private val shared by lazy { ApiClient() }

        @JvmStatic
        fun getInstance(): ApiClient = shared
    }
}
