// Stand-in server for this app's backend and for the model API, which can't be had here. It keeps
// conversations, their questions and answers and users in memory. The model's answer and the
// transcript are stand-ins computed from each request: the answer quotes the last question and
// counts the messages it got, streamed in pieces; the transcript tells the audio's size.
// Start it alone with `main` (port 8765, the app's default base URL) or from a test with start(0).
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors

class StubServer private constructor(private val server: HttpServer) {
    private class Conversation(val conversationId: Int, var title: String, var updateTime: Long) {
        val items = ArrayList<Map<String, String>>()
    }

    private val gson = Gson()
    private val conversations = LinkedHashMap<Int, Conversation>()
    private val users = HashMap<String, Map<String, String>>()
    private var nextId = 1
    private var clock = 0L
    val port: Int get() = server.address.port

    companion object {
        fun start(port: Int): StubServer {
            val http = HttpServer.create(InetSocketAddress("localhost", port), 0)
            http.executor = Executors.newCachedThreadPool()
            return StubServer(http).also {
                http.createContext("/") { exchange -> it.serve(exchange) }
                http.start()
            }
        }
    }

    fun stop() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val query = exchange.requestURI.query.orEmpty().split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to it.substringAfter("=") }
            val body = exchange.requestBody.readBytes()
            val parts = path.trim('/').split("/")
            when {
                // The public chat-completions API answers 401 without an API key, but this stub
                // never checks the Authorization header on the /v1 paths.
                path == "/v1/chat/completions" -> answer(exchange, JsonParser.parseString(String(body)).asJsonObject)
                // The public transcription endpoint takes the file and model as multipart form
                // fields; this stub reads model from the query string and counts the whole request
                // body as audio.
                path == "/v1/audio/transcriptions" ->
                    reply(exchange, 200, mapOf("text" to "Heard ${body.size} bytes of audio (${query["model"]})"))
                path == "/api/user" -> {
                    val token = exchange.requestHeaders.getFirst("Authorization")
                    if (token.isNullOrEmpty()) reply(exchange, 401, mapOf("msg" to "no token"))
                    else reply(exchange, 200, synchronized(this) {
                        users.getOrPut(token) { mapOf("id" to "u${users.size + 1}", "username" to "User $token") }
                    })
                }
                path == "/api/question" -> reply(exchange, 200, question(JsonParser.parseString(String(body)).asJsonObject))
                path == "/api/answer" -> {
                    val json = JsonParser.parseString(String(body)).asJsonObject
                    synchronized(this) {
                        conversations[json.get("conversationId").asInt]?.items?.add(
                            mapOf("question" to json.get("question").asString, "answer" to json.get("answer").asString))
                    }
                    reply(exchange, 200, emptyMap<String, String>())
                }
                path == "/api/history" -> reply(exchange, 200, synchronized(this) {
                    page(conversations.values.sortedByDescending { it.updateTime }.map {
                        mapOf("conversationId" to it.conversationId, "title" to it.title, "updateTime" to it.updateTime)
                    }, query)
                })
                parts.size >= 3 && parts[1] == "conversation" -> conversation(exchange, parts, body, query)
                else -> reply(exchange, 404, mapOf("msg" to "no such path"))
            }
        } catch (e: Exception) {
            reply(exchange, 400, mapOf("msg" to e.toString()))
        }
    }

    /** Registers a question: without a known conversation it opens one, titled from the question. */
    @Synchronized
    private fun question(json: JsonObject): Map<String, Any> {
        val question = json.get("question").asString
        val id = json.get("conversationId")?.takeUnless { it.isJsonNull }?.asInt
        val conversation = conversations[id] ?: Conversation(nextId++, question.take(40), 0).also {
            conversations[it.conversationId] = it
        }
        conversation.updateTime = ++clock
        return mapOf("conversationId" to conversation.conversationId, "title" to conversation.title, "updateTime" to conversation.updateTime)
    }

    private fun conversation(exchange: HttpExchange, parts: List<String>, body: ByteArray, query: Map<String, String>) {
        val id = parts[2].toInt()
        val result: Any? = synchronized(this) {
            val conversation = conversations[id] ?: return@synchronized null
            when {
                exchange.requestMethod == "DELETE" -> conversations.remove(id)?.let { emptyMap<String, String>() }
                parts.getOrNull(3) == "rename" -> {
                    conversation.title = JsonParser.parseString(String(body)).asJsonObject.get("title").asString
                    emptyMap<String, String>()
                }
                else -> page(conversation.items, query) + mapOf("conversationId" to id, "title" to conversation.title)
            }
        }
        if (result == null) reply(exchange, 404, mapOf("msg" to "no conversation $id")) else reply(exchange, 200, result)
    }

    private fun page(list: List<Any>, query: Map<String, String>): Map<String, Any> {
        val pageNo = query["pageNo"]?.toInt() ?: 1
        val pageSize = query["pageSize"]?.toInt() ?: 10
        val from = minOf((pageNo - 1) * pageSize, list.size)
        val to = minOf(from + pageSize, list.size)
        return mapOf("items" to list.subList(from, to), "hasMore" to (to < list.size))
    }

    /** The model: quotes the last question and counts the messages, streamed word by word or whole. */
    private fun answer(exchange: HttpExchange, request: JsonObject) {
        val messages = request.getAsJsonArray("messages")
        val last = messages.last().asJsonObject.get("content").asString
        val text = "You asked: \"$last\". I received ${messages.size()} messages."
        val id = "chatcmpl-${System.nanoTime()}"
        if (request.get("stream")?.asBoolean != true) {
            reply(exchange, 200, mapOf("id" to id, "choices" to listOf(mapOf("message" to mapOf("role" to "assistant", "content" to text)))))
            return
        }
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        exchange.responseBody.use { out ->
            for (piece in Regex("\\S+\\s*").findAll(text).map { it.value }) {
                // Chunks hold only id and a delta, and no chunk ever carries finish_reason, object
                // or created, which the public streaming API sends.
                val chunk = mapOf("id" to id, "choices" to listOf(mapOf("delta" to mapOf("content" to piece))))
                out.write("data: ${gson.toJson(chunk)}\n\n".toByteArray())
                out.flush()
                Thread.sleep(40)
            }
            out.write("data: [DONE]\n\n".toByteArray())
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

fun main() {
    val server = StubServer.start(8765)
    println("Stub server on http://localhost:${server.port}/")
}
