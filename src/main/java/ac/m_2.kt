package ac

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.valmevio.wudong.bean.AddQuestionBean
import com.valmevio.wudong.bean.ChatDetailBean
import com.valmevio.wudong.bean.ChatHistoryListBean
import com.valmevio.wudong.bean.GptAnswerBean
import com.valmevio.wudong.bean.GptAnswerStreamBean
import com.valmevio.wudong.bean.UserBean
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import ob.AudioAction
import pb.a_2 as State

/**
 * The chat screen's view model: takes ob.a_2 intents, talks to the app's server and the model API
 * (both under [baseUrl]) and the local history store, and tells the screen through [uiStateFlow].
 */
class m_2 {
    /** The server's address: a setting, the system property wudong.base.url, else this machine. */
    private val baseUrl: String = System.getProperty("wudong.base.url", "http://localhost:8765/")
    private val gson = Gson()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val states = MutableSharedFlow<State>(extraBufferCapacity = 1024)
    val uiStateFlow: SharedFlow<State> = states

    private var answerJob: Job? = null

    /** The conversation that the question being answered was registered under. */
    private var askedConversation = CompletableDeferred<Int?>()

    fun sendUiIntent(intent: ob.a_2) {
        when (intent) {
            is ob.a_2.l_2 -> ask(intent)
            is ob.a_2.d_2 -> {
                answerJob?.cancel()
                emit(State.d_2)
            }
            else -> scope.launch { handle(intent) }
        }
    }

    private fun emit(state: State) {
        states.tryEmit(state)
    }

    private fun ask(intent: ob.a_2.l_2) {
        answerJob?.cancel()
        val conversation = CompletableDeferred<Int?>().also { askedConversation = it }
        emit(State.p_2(intent.content))
        answerJob = scope.launch {
            try {
                val answer = requestAnswer(intent)
                // A new conversation's id arrives when the question has been registered (ob.a_2.a_3).
                val id = intent.conversationId ?: withTimeoutOrNull(10_000) { conversation.await() }
                if (id != null) {
                    call("api/answer", "POST", mapOf("conversationId" to id, "question" to intent.content, "answer" to answer))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emit(State.m_2(e.message ?: e.toString()))
            }
        }
    }

    private suspend fun requestAnswer(intent: ob.a_2.l_2): String {
        val body = mapOf(
            "model" to intent.model,
            "messages" to intent.messages,
            "temperature" to intent.temperature,
            "max_tokens" to intent.maxTokens,
            "stream" to true
        )
        val connection = open("v1/chat/completions", "POST", "Bearer ${intent.token}", gson.toJson(body).toByteArray(), "application/json")
        val answer = StringBuilder()
        try {
            if (connection.contentType?.startsWith("text/event-stream") != true) {
                val reply = JsonParser.parseString(read(connection)).asJsonObject
                val content = reply.getAsJsonArray("choices")[0].asJsonObject.getAsJsonObject("message").get("content").asString
                emit(State.l_2(GptAnswerBean(reply.get("id")?.asString, content)))
                return content
            }
            connection.inputStream.bufferedReader().use { reader ->
                while (true) {
                    val line = reader.readLine() ?: break
                    kotlin.coroutines.coroutineContext.ensureActive()
                    if (!line.startsWith("data:")) continue
                    val data = line.removePrefix("data:").trim()
                    if (data == "[DONE]") break
                    val chunk = JsonParser.parseString(data).asJsonObject
                    val delta = chunk.getAsJsonArray("choices")[0].asJsonObject.getAsJsonObject("delta")
                    val piece = delta?.get("content")?.asString ?: continue
                    answer.append(piece)
                    emit(State.n_2(GptAnswerStreamBean(chunk.get("id")?.asString, piece)))
                }
            }
            kotlin.coroutines.coroutineContext.ensureActive()
            emit(State.o_2)
        } finally {
            connection.disconnect()
        }
        return answer.toString()
    }

    private fun handle(intent: ob.a_2) {
        try {
            when (intent) {
                is ob.a_2.a_3 -> {
                    val waiting = askedConversation
                    val bean = try {
                        gson.fromJson(call("api/question", "POST", intent), AddQuestionBean::class.java)
                    } catch (e: Exception) {
                        waiting.complete(null)
                        throw e
                    }
                    waiting.complete(bean.conversationId)
                    emit(State.c_2(intent.isCreate, bean))
                }
                is ob.a_2.t_2 -> {
                    mb.a_2.insertOrUpdateChatHistoryList(listOf(intent.bean))
                    emit(State.u_2(intent.bean))
                }
                is ob.a_2.j_2 -> {
                    val page = call("api/history?pageNo=${intent.pageNo}&pageSize=${intent.pageSize}")
                    emit(State.h_2(intent.isPoll, gson.fromJson(page, ChatHistoryListBean::class.java)))
                }
                is ob.a_2.k_2 -> emit(State.i_2(mb.a_2.getChatHistoryList()))
                is ob.a_2.i_2 -> {
                    val detail = call("api/conversation/${intent.conversationId}?pageNo=${intent.pageNo}&pageSize=${intent.pageSize}")
                    emit(State.g_2(intent.isRefresh, gson.fromJson(detail, ChatDetailBean::class.java)))
                }
                is ob.a_2.e_2 -> {
                    call("api/conversation/${intent.conversationId}", "DELETE")
                    mb.a_2.delete(intent.conversationId)
                    emit(State.j_2(intent.position, intent.conversationId))
                }
                is ob.a_2.s_2 -> {
                    call("api/conversation/${intent.conversationId}/rename", "POST", mapOf("title" to intent.title))
                    mb.a_2.rename(intent.conversationId, intent.title)
                    emit(State.i_2(mb.a_2.getChatHistoryList()))
                }
                is ob.a_2.q_2 -> {
                    val user = read(open("api/user", "GET", intent.token))
                    emit(State.d0_2(gson.fromJson(user, UserBean::class.java)))
                }
                is AudioAction.ConvertAudio -> {
                    val audio = File(intent.filePath).readBytes()
                    val reply = read(open("v1/audio/transcriptions?model=${intent.model}", "POST", "Bearer ${intent.apiKey}", audio, "audio/wav"))
                    emit(State.e_2(JsonParser.parseString(reply).asJsonObject.get("text").asString))
                }
                else -> {}
            }
        } catch (e: Exception) {
            emit(if (intent is AudioAction) State.f_2(e.message ?: e.toString()) else State.f0_2(e.message ?: e.toString()))
        }
    }

    /** A request to the app's server, with the stored token; returns the reply's body. */
    private fun call(path: String, method: String = "GET", body: Any? = null): String =
        read(open(path, method, tb.u_2.authToken, body?.let { gson.toJson(it).toByteArray() }, "application/json"))

    private fun open(path: String, method: String, auth: String?, body: ByteArray? = null, type: String? = null): HttpURLConnection {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 10_000
        connection.readTimeout = 60_000
        auth?.let { connection.setRequestProperty("Authorization", it) }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", type)
            connection.outputStream.use { it.write(body) }
        }
        val code = connection.responseCode
        if (code !in 200..299) {
            val message = connection.errorStream?.bufferedReader()?.use { it.readText() }
            connection.disconnect()
            throw IOException("HTTP $code: ${message.orEmpty()}")
        }
        return connection
    }

    private fun read(connection: HttpURLConnection): String =
        try {
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
}
