package br.com.zenteria.h6notas.data

import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Cliente HTTP da API do H6Notas.
 */
object Api {
    const val BASE = "https://notes.example"

    /** Endereço do servidor em uso; os testes apontam para o substituto local (stubs/). */
    var base = BASE

    /** Token de API. */
    var token: String? by mutableStateOf(null)

    /** Chamado quando o servidor responde 401 com um token definido. */
    var onUnauthorized: () -> Unit = {}

    /**
     * Chama um endpoint e devolve o objeto JSON da resposta.
     * - POST quando há [body]; GET caso contrário.
     * - Lança [ApiException] em falhas de rede e em respostas HTTP 4xx/5xx.
     */
    suspend fun post(route: String, body: JsonObject = JsonObject(emptyMap())): JsonObject =
        raw(route, body)

    suspend fun get(route: String, query: String = ""): JsonObject =
        raw(route, null, query)

    /** Gera um novo token de API (assistentes); devolve o usuário atualizado e o token. */
    suspend fun regenerateToken(): NewToken = json.decodeFromJsonElement(NewToken.serializer(), post("me/token"))

    @Serializable
    data class NewToken(val user: User, val token: String)

    suspend fun raw(
        route: String,
        body: JsonElement? = null,
        query: String = "",
        auth: String? = token,
    ): JsonObject = withContext(Dispatchers.IO) {
        val conn = try {
            (URL("$base/api/index.php?r=$route$query").openConnection() as HttpURLConnection)
        } catch (e: Exception) {
            throw ApiException("Sem conexão com a internet.", offline = true)
        }
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 25_000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("X-Platform", "android")
            conn.setRequestProperty(
                "X-Device",
                "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}",
            )
            auth?.let { conn.setRequestProperty("Authorization", "Bearer $it") }

            // post() always passes a body, so even its default empty object is sent as a POST with
            // "{}".
            if (body != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }

            val code = try {
                conn.responseCode
            } catch (e: Exception) {
                throw ApiException("Sem conexão com a internet.", offline = true)
            }

            // HttpURLConnection's inputStream throws for error statuses, so the body is read from
            // errorStream, which can be null.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: "{}"
            // A missing or non-object body becomes an empty object, so an error response falls
            // back to the generic message.
            val json = try {
                json.parseToJsonElement(text).jsonObject
            } catch (e: Exception) {
                JsonObject(emptyMap())
            }

            if (code >= 400) {
                // Fires only when the token in use was sent; a 401 on a call without it just throws.
                if (code == 401 && token != null && auth == token) onUnauthorized()
                val msg = json["error"]?.jsonPrimitive?.contentOrNull
                    ?: "Erro de conexão ($code)."
                throw ApiException(msg, status = code)
            }
            json
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            // Qualquer outra falha durante a requisição é tratada como falta de conexão.
            throw ApiException("Sem conexão com a internet.", offline = true)
        } finally {
            conn.disconnect()
        }
    }
}
