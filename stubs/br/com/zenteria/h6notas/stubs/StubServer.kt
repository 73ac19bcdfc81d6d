// Substituto local (stand-in) do servidor da API do H6Notas, https://notes.example/api/index.php?r=<rota>,
// e do login social (api/oauth.php): contas, sync, amigos, compartilhamento, publicação e notificações,
// com os dados em memória. Os testes e o comando de início do README o sobem em 127.0.0.1 e apontam
// Api.base para ele. Não faz parte do app.
package br.com.zenteria.h6notas.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Servidor substituto: [start] devolve o endereço base (para Api.base); [outbox] guarda os e-mails "enviados". */
class StubServer(private val port: Int = 0) {
    /** E-mail que o servidor "enviou"; [code] é o código de 6 dígitos (recuperação/verificação). */
    data class Mail(val to: String, val subject: String, val text: String, val code: String?)

    val outbox: MutableList<Mail> = Collections.synchronizedList(mutableListOf())
    var base = ""
        private set

    private class Fail(val code: Int, msg: String) : Exception(msg)
    private class User(val id: Int, var name: String, val email: String, var passHash: String?) {
        var username: String? = null; var avatar: String? = null; var verified = false
        var settings: JsonElement? = null; var lockVerifier: String? = null; var apiToken: String? = null
        var code: String? = null; var codeUntil = 0L; var google = false; var apple = false
    }
    private class Item(val kind: String, val id: String, val owner: Int, var data: JsonObject, var seq: Long, var slug: String? = null) {
        val purged get() = data.bool("purged")
        val parent get() = data.str(if (kind == "note") "folder_id" else "parent_id")
        val name get() = data.str(if (kind == "note") "title" else "name") ?: ""
    }
    private class Friend(val id: Int, val from: Int, val to: Int, var accepted: Boolean = false)
    private class Share(val id: Int, val kind: String, val itemId: String, val owner: Int, val to: Int, var permission: String, var accepted: Boolean = false)
    private class Notif(val id: Int, val user: Int, val type: String, val title: String, val body: String, val data: JsonObject) {
        var read = false; val createdAt = System.currentTimeMillis()
    }

    private var server: HttpServer? = null
    private val rnd = SecureRandom()
    private var ids = 0
    private var seq = 0L
    private val users = mutableMapOf<Int, User>()
    private val tokens = mutableMapOf<String, Int>()
    private val folders = mutableMapOf<String, Item>()
    private val notes = mutableMapOf<String, Item>()
    private val friends = mutableListOf<Friend>()
    private val shares = mutableListOf<Share>()
    private val notifs = mutableListOf<Notif>()
    private val avatars = mutableMapOf<String, ByteArray>()

    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.start(); server = s
        base = "http://127.0.0.1:${s.address.port}"
        return base
    }

    fun stop() { server?.stop(0); server = null }

    /** Novidade para todos os usuários (tipo "broadcast"): aparece em notificações e no popup. */
    @Synchronized fun broadcast(title: String, text: String, url: String? = null) {
        users.keys.forEach { notify(it, "broadcast", title, text, buildJsonObject { url?.let { u -> put("url", u) } }) }
    }

    // ── HTTP ────────────────────────────────────────────────────────────────
    private fun handle(ex: HttpExchange) = synchronized(this) {
        try {
            val path = ex.requestURI.path
            val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            when {
                path.startsWith("/avatars/") ->
                    send(ex, 200, avatars[path.removePrefix("/avatars/")] ?: throw Fail(404, "Imagem não encontrada."), "image/jpeg")
                path.startsWith("/p/") -> {
                    val n = notes.values.firstOrNull { it.slug != null && it.slug == path.removePrefix("/p/") && !it.purged }
                        ?: throw Fail(404, "Nota não encontrada.")
                    val esc = { s: String -> s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") }
                    send(ex, 200, "<!doctype html><meta charset=utf-8><title>${esc(n.name)}</title><h1>${esc(n.name)}</h1><pre>${esc(n.data.str("plain") ?: "")}</pre>".toByteArray(), "text/html; charset=utf-8")
                }
                path == "/api/oauth.php" -> oauth(ex, q["provider"] ?: "", q["email"], q["state"])
                path == "/api/index.php" -> {
                    val text = ex.requestBody.bufferedReader().readText()
                    val body = if (text.isBlank()) JsonObject(emptyMap()) else
                        runCatching { Json.parseToJsonElement(text).jsonObject }.getOrElse { throw Fail(400, "Requisição inválida.") }
                    val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
                    send(ex, 200, route(q["r"] ?: "", q, body, token).toString().toByteArray())
                }
                else -> throw Fail(404, "Página não encontrada.")
            }
        } catch (e: Fail) {
            send(ex, e.code, buildJsonObject { put("error", e.message) }.toString().toByteArray())
        } catch (e: Exception) {
            send(ex, 500, buildJsonObject { put("error", "Erro interno do servidor.") }.toString().toByteArray())
        }
    }

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String = "application/json; charset=utf-8") {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** Login social de mentira: cria/acha a conta do provedor e volta ao app com h6notas://auth?token=…&state=… */
    private fun oauth(ex: HttpExchange, provider: String, email: String?, state: String?) {
        val loc = if (provider != "google" && provider != "apple") "h6notas://auth?error=" + URLEncoder.encode("Provedor de login desconhecido.", "UTF-8").replace("+", "%20") else {
            val mail = email ?: "$provider@example.com"
            val u = users.values.firstOrNull { it.email.equals(mail, true) }
                ?: User(++ids, if (provider == "google") "Conta Google" else "Conta Apple", mail, null).also { users[it.id] = it; it.verified = true }
            if (provider == "google") u.google = true else u.apple = true
            "h6notas://auth?token=" + newToken(u)
        } + (state?.let { "&state=" + URLEncoder.encode(it, "UTF-8") } ?: "")
        ex.responseHeaders.set("Location", loc)
        send(ex, 302, "<a href=\"$loc\">Voltar ao app</a>".toByteArray(), "text/html; charset=utf-8")
    }

    // ── Rotas da API ───────────────────────────────────────────────────────
    private fun route(r: String, q: Map<String, String>, b: JsonObject, token: String?): JsonObject {
        val auth = { tokens[token]?.let { users[it] } ?: throw Fail(401, "Sessão expirada. Entre novamente.") }
        val p = { k: String -> b.str(k) ?: q[k] }
        return when (r) {
            "auth/register" -> {
                val email = (b.str("email") ?: "").trim().lowercase()
                val pass = b.str("password") ?: ""
                if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) throw Fail(422, "Informe um e-mail válido.")
                if (pass.length < 8) throw Fail(422, "A senha deve ter pelo menos 8 caracteres.")
                if (users.values.any { it.email == email }) throw Fail(409, "Este e-mail já está cadastrado. Faça login.")
                val u = User(++ids, b.str("name")?.trim().orEmpty().ifEmpty { email.substringBefore('@') }, email, hash(pass))
                users[u.id] = u
                sendCode(u, "Confirme seu e-mail", "Seu código de verificação do H6NOTAS")
                session(u, true)
            }
            "auth/login" -> {
                val u = find(b.str("login") ?: b.str("email"))
                if (u == null || u.passHash == null || !check(u.passHash!!, b.str("password") ?: ""))
                    throw Fail(400, "E-mail/usuário ou senha incorretos.")
                session(u, false)
            }
            "auth/forgot" -> {
                find(b.str("email") ?: b.str("login"))?.let { sendCode(it, "Recuperar senha", "Seu código para redefinir a senha do H6NOTAS") }
                // A resposta é a mesma exista ou não a conta.
                buildJsonObject { put("ok", true); put("message", "Se houver uma conta, enviamos um código de 6 dígitos para o e-mail dela. Ele vale por 15 minutos.") }
            }
            "auth/reset" -> {
                val u = find(b.str("email") ?: b.str("login"))
                if (u == null || u.code == null || u.code != b.str("code") || System.currentTimeMillis() > u.codeUntil) throw Fail(422, "Código inválido ou expirado.")
                val pass = b.str("password") ?: ""
                if (pass.length < 8) throw Fail(422, "A senha deve ter pelo menos 8 caracteres.")
                u.passHash = hash(pass); u.code = null; u.verified = true
                session(u, false)
            }
            "auth/verify" -> {
                val u = find(p("email"))
                if (u == null || u.code == null || u.code != p("code") || System.currentTimeMillis() > u.codeUntil) throw Fail(422, "Código inválido ou expirado.")
                u.verified = true; u.code = null
                buildJsonObject { put("ok", true); put("message", "E-mail verificado ✓") }
            }
            "auth/resend-verify" -> {
                val u = auth()
                if (!u.verified) sendCode(u, "Confirme seu e-mail", "Seu código de verificação do H6NOTAS")
                buildJsonObject { put("ok", true); put("message", if (u.verified) "Seu e-mail já está verificado." else "E-mail de verificação enviado.") }
            }
            "logout", "auth/logout" -> { auth(); tokens.remove(token); ok() }
            "me" -> { val u = auth(); buildJsonObject { put("user", me(u)); put("unread", unread(u)) } }
            "me/update" -> {
                val u = auth()
                b.str("username")?.let { raw ->
                    val un = raw.trim().removePrefix("@").lowercase()
                    if (!Regex("^[a-z0-9_.]{3,20}$").matches(un)) throw Fail(422, "O @ deve ter de 3 a 20 caracteres: letras, números, _ ou ponto.")
                    if (users.values.any { it.id != u.id && it.username == un }) throw Fail(409, "Este @ já está em uso.")
                    u.username = un
                }
                b["settings"]?.let { u.settings = it }
                buildJsonObject { put("ok", true); put("user", me(u)) }
            }
            "settings" -> { val u = auth(); u.settings = b["settings"] ?: throw Fail(422, "Configurações ausentes."); ok() }
            "lock", "me/lock" -> { val u = auth(); u.lockVerifier = b.str("lock_verifier") ?: b.str("verifier"); ok() }
            "me/avatar" -> {
                val u = auth()
                val m = Regex("^data:image/[a-zA-Z+.-]+;base64,(.+)$", RegexOption.DOT_MATCHES_ALL).find(b.str("image") ?: "")
                val bytes = m?.let { runCatching { Base64.getMimeDecoder().decode(it.groupValues[1]) }.getOrNull() }
                if (bytes == null || bytes.isEmpty()) throw Fail(422, "Imagem inválida.")
                val key = "${u.id}-${hex(6)}.jpg"
                avatars[key] = bytes
                u.avatar = "$base/avatars/$key"
                buildJsonObject { put("avatar", u.avatar); put("user", me(u)) }
            }
            "me/token" -> { val u = auth(); u.apiToken?.let { tokens.remove(it) }; u.apiToken = newToken(u); buildJsonObject { put("user", me(u)); put("token", u.apiToken) } }
            "me/delete" -> {
                val u = auth()
                if (b.str("confirm")?.trim()?.uppercase() != "EXCLUIR") throw Fail(422, "Digite EXCLUIR para confirmar.")
                if (u.passHash != null && !check(u.passHash!!, b.str("password") ?: "")) throw Fail(403, "Senha incorreta.")
                users.remove(u.id); tokens.values.removeAll { it == u.id }
                folders.values.removeAll { it.owner == u.id }; notes.values.removeAll { it.owner == u.id }
                friends.removeAll { it.from == u.id || it.to == u.id }; shares.removeAll { it.owner == u.id || it.to == u.id }
                notifs.removeAll { it.user == u.id }
                ok()
            }
            "sync" -> sync(auth(), b)
            "friends" -> {
                val u = auth()
                val entry = { f: Friend, other: Int -> buildJsonObject { put("request_id", f.id); put("user", pub(other)) } }
                buildJsonObject {
                    put("friends", JsonArray(friends.filter { it.accepted && (it.from == u.id || it.to == u.id) }.map { entry(it, if (it.from == u.id) it.to else it.from) }))
                    put("incoming", JsonArray(friends.filter { !it.accepted && it.to == u.id }.map { entry(it, it.from) }))
                    put("outgoing", JsonArray(friends.filter { !it.accepted && it.from == u.id }.map { entry(it, it.to) }))
                    put("share_requests", JsonArray(shares.filter { !it.accepted && it.to == u.id }.map { s ->
                        buildJsonObject {
                            put("id", s.id); put("type", s.kind); put("name", item(s.kind, s.itemId)?.name ?: "")
                            put("permission", s.permission); put("from", pub(s.owner))
                        }
                    }))
                }
            }
            "friends/invite" -> {
                val u = auth()
                val who = (b.str("who") ?: "").trim()
                if (who.isEmpty()) throw Fail(422, "Informe o e-mail ou @ do seu amigo(a).")
                val t = find(who) ?: throw Fail(404, "Nenhuma conta encontrada com esse e-mail ou @.")
                if (t.id == u.id) throw Fail(422, "Você não pode convidar a si mesmo(a).")
                friends.firstOrNull { (it.from == u.id && it.to == t.id) || (it.from == t.id && it.to == u.id) }?.let {
                    throw Fail(409, if (it.accepted) "Vocês já são amigos." else if (it.from == u.id) "Convite já enviado." else "${t.name} já te convidou: aceite o convite em Compartilhadas.")
                }
                friends += Friend(++ids, u.id, t.id)
                notify(t.id, "friend_request", "Novo convite de amizade", "${u.name} quer ser seu amigo(a) no H6NOTAS.")
                buildJsonObject { put("ok", true); put("message", "Convite enviado para ${t.name}!") }
            }
            "friends/respond" -> {
                val u = auth()
                val f = friends.firstOrNull { it.id == b.int("id") && it.to == u.id && !it.accepted } ?: throw Fail(404, "Convite não encontrado.")
                if (b.bool("accept")) {
                    f.accepted = true
                    notify(f.from, "friend_accepted", "Convite aceito", "${u.name} aceitou seu convite de amizade.")
                } else friends.remove(f)
                ok()
            }
            "friends/remove" -> {
                val u = auth()
                if (!friends.removeAll { it.id == b.int("id") && (it.from == u.id || it.to == u.id) }) throw Fail(404, "Amizade não encontrada.")
                ok()
            }
            "share" -> {
                val u = auth()
                val kind = if (b.str("note_id") != null) "note" else "folder"
                val it = item(kind, b.str("note_id") ?: b.str("folder_id")) ?: throw Fail(404, if (kind == "note") "Nota não encontrada. Sincronize e tente de novo." else "Pasta não encontrada. Sincronize e tente de novo.")
                if (it.owner != u.id) throw Fail(403, "Só o dono pode compartilhar.")
                val to = b["user_ids"]?.jsonArray?.mapNotNull { e -> e.jsonPrimitive.intOrNull }.orEmpty()
                if (to.isEmpty()) throw Fail(422, "Escolha pelo menos um amigo(a).")
                val level = if (b.str("permission") == "edit") "edit" else "view"
                for (t in to) {
                    if (friends.none { f -> f.accepted && ((f.from == u.id && f.to == t) || (f.from == t && f.to == u.id)) }) throw Fail(422, "Só é possível compartilhar com amigos.")
                    val old = shares.firstOrNull { s -> s.kind == kind && s.itemId == it.id && s.to == t }
                    if (old != null) { old.permission = level; continue }
                    shares += Share(++ids, kind, it.id, u.id, t, level)
                    notify(t, "share_request", "Novo compartilhamento", "${u.name} compartilhou ${if (kind == "note") "a nota" else "a pasta"} “${it.name}” com você.", ref(it))
                }
                bump(it)
                buildJsonObject { put("ok", true); put("shared", to.size) }
            }
            "share/respond" -> {
                val u = auth()
                val s = shares.firstOrNull { it.id == b.int("id") && it.to == u.id && !it.accepted } ?: throw Fail(404, "Convite não encontrado.")
                val it = item(s.kind, s.itemId)
                if (b.bool("accept")) {
                    s.accepted = true
                    if (it != null) notify(s.owner, "share_accepted", "Compartilhamento aceito", "${u.name} aceitou “${it.name}”.", ref(it))
                } else shares.remove(s)
                it?.let { bump(it) }
                ok()
            }
            "share/remove" -> {
                val u = auth()
                val s = shares.firstOrNull { it.id == b.int("id") && (it.owner == u.id || it.to == u.id) } ?: throw Fail(404, "Compartilhamento não encontrado.")
                shares.remove(s)
                item(s.kind, s.itemId)?.let { bump(it) }
                ok()
            }
            "share/list" -> {
                val u = auth()
                val kind = if (p("note_id") != null) "note" else "folder"
                val it = item(kind, p("note_id") ?: p("folder_id"))?.takeIf { !it.purged && perm(u.id, it) != null }
                    ?: throw Fail(404, if (kind == "note") "Nota não encontrada." else "Pasta não encontrada.")
                buildJsonObject {
                    put("owner", pub(it.owner))
                    put("participants", JsonArray(shares.filter { s -> s.kind == kind && s.itemId == it.id }.map { s ->
                        buildJsonObject {
                            put("id", s.id); put("user", pub(s.to)); put("permission", s.permission)
                            put("status", if (s.accepted) "accepted" else "pending")
                        }
                    }))
                }
            }
            "note/publish" -> {
                val u = auth()
                val n = notes[b.str("id")]?.takeIf { !it.purged } ?: throw Fail(404, "Nota não encontrada. Sincronize e tente de novo.")
                if (n.owner != u.id) throw Fail(403, "Só o dono pode publicar a nota.")
                n.slug = if (b.bool("on")) n.slug ?: hex(5) else null
                bump(n)
                buildJsonObject { put("ok", true); put("slug", n.slug); n.slug?.let { put("url", "$base/p/$it") } }
            }
            "notifications" -> {
                val u = auth()
                val since = q["since"]?.toIntOrNull() ?: 0
                val mine = notifs.filter { it.user == u.id }
                buildJsonObject {
                    put("notifications", JsonArray(mine.reversed().take(100).map { notifJson(it) }))
                    put("new", JsonArray(mine.filter { it.id > since }.map { notifJson(it) }))
                    put("unread", unread(u))
                }
            }
            "notifications/read" -> {
                val u = auth()
                val only = b["ids"]?.jsonArray?.mapNotNull { it.jsonPrimitive.intOrNull }?.toSet()
                notifs.filter { it.user == u.id && (b.bool("all") || (only != null && it.id in only)) }.forEach { it.read = true }
                buildJsonObject { put("ok", true); put("unread", unread(u)) }
            }
            "broadcast/latest" -> {
                val u = auth()
                val n = notifs.lastOrNull { it.user == u.id && it.type == "broadcast" && !it.read }
                buildJsonObject { put("notification", n?.let { notifJson(it) } ?: JsonNull) }
            }
            else -> throw Fail(404, "Rota desconhecida: $r")
        }
    }

    // ── Sync ───────────────────────────────────────────────────────────────
    private fun sync(u: User, b: JsonObject): JsonObject {
        val cursor = b.long("cursor")
        val applied = mutableMapOf("folders" to mutableListOf<String>(), "notes" to mutableListOf())
        val rejected = mutableMapOf("folders" to mutableListOf<String>(), "notes" to mutableListOf())
        val force = mutableSetOf<Item>()
        for (kind in listOf("folder", "note")) for (el in b["${kind}s"]?.jsonArray.orEmpty()) {
            val o = el as? JsonObject ?: continue
            val id = o.str("id") ?: continue
            val map = if (kind == "note") notes else folders
            val key = if (kind == "note") "folder_id" else "parent_id"
            val d = JsonObject(o - setOf("owner_id", "shared", "share_count", "public_slug", "dirty"))
            val old = map[id]
            if (old == null) {
                // Item novo dentro de uma pasta compartilhada (com edição) pertence ao dono da pasta.
                val owner = folders[o.str(key)]?.takeIf { perm(u.id, it) in setOf("owner", "edit") }?.owner ?: u.id
                if (!o.bool("purged")) map[id] = Item(kind, id, owner, d, ++seq)
                applied[kind + "s"]!! += id; continue
            }
            val pm = perm(u.id, old)
            // Versão mais antiga que a guardada, item apagado ou sem permissão: a do servidor volta na resposta.
            if (old.purged || pm == null || pm == "view" || o.long("updated_at") < old.data.long("updated_at")) {
                rejected[kind + "s"]!! += id; force += old; continue
            }
            applied[kind + "s"]!! += id
            if (o.bool("purged")) {
                // Só o dono apaga de vez; para os outros a cópia local some e o item continua.
                if (pm == "owner") {
                    old.data = buildJsonObject { put("id", id); put("purged", true); put("updated_at", o.long("updated_at")) }
                    old.slug = null; old.seq = ++seq
                    shares.removeAll { it.kind == kind && it.itemId == id }
                }
                continue
            }
            // Quem não é dono não tira o item de uma pasta que não enxerga.
            val next = if (pm != "owner" && folders[d.str(key)]?.let { perm(u.id, it) } == null) JsonObject(d + (key to (old.data[key] ?: JsonNull))) else d
            val changed = kind == "note" && next["content"] != old.data["content"]
            old.data = next; old.seq = ++seq
            if (changed) (participants(old) - u.id).forEach {
                notify(it, "note_update", "Nota atualizada", "${u.name} editou “${old.name}”.", ref(old))
            }
        }
        val out = { items: Collection<Item> ->
            JsonArray(items.filter { (it.seq > cursor || it in force) && (it.owner == u.id || (!it.purged && perm(u.id, it) != null)) }
                .sortedBy { it.seq }.map { itemJson(it, u.id) })
        }
        val access = { items: Collection<Item> -> JsonArray(items.filter { !it.purged && perm(u.id, it) != null }.map { JsonPrimitive(it.id) }) }
        return buildJsonObject {
            put("applied", buildJsonObject { applied.forEach { (k, v) -> putJsonArray(k) { v.forEach { add(JsonPrimitive(it)) } } } })
            put("rejected", buildJsonObject { rejected.forEach { (k, v) -> putJsonArray(k) { v.forEach { add(JsonPrimitive(it)) } } } })
            put("folders", out(folders.values)); put("notes", out(notes.values))
            put("access", buildJsonObject { put("folders", access(folders.values)); put("notes", access(notes.values)) })
            put("cursor", seq); put("lock_verifier", u.lockVerifier); put("unread", unread(u))
        }
    }

    // ── Auxiliares ─────────────────────────────────────────────────────────
    private fun item(kind: String, id: String?) = if (kind == "note") notes[id] else folders[id]

    /** O item e as pastas acima dele. */
    private fun chain(it: Item): List<Item> {
        val out = mutableListOf(it)
        var f = folders[it.parent]
        while (f != null && f !in out) { out += f; f = folders[f.parent] }
        return out
    }

    /** "owner", "edit", "view" ou null (sem acesso), por compartilhamento aceito do item ou de uma pasta acima. */
    private fun perm(u: Int, it: Item): String? {
        if (it.owner == u) return "owner"
        val ps = chain(it).flatMap { c -> shares.filter { s -> s.accepted && s.to == u && s.kind == c.kind && s.itemId == c.id }.map { s -> s.permission } }
        return if ("edit" in ps) "edit" else ps.firstOrNull()
    }

    private fun participants(it: Item): Set<Int> =
        setOf(it.owner) + chain(it).flatMap { c -> shares.filter { s -> s.accepted && s.kind == c.kind && s.itemId == c.id }.map { s -> s.to } }

    /** Faz o item (e o que está dentro dele) voltar no próximo sync de todos. */
    private fun bump(it: Item) {
        (folders.values + notes.values).filter { x -> it in chain(x) }.forEach { x -> x.seq = ++seq }
    }

    private fun itemJson(it: Item, u: Int) = buildJsonObject {
        it.data.forEach { (k, v) -> put(k, v) }
        put("owner_id", it.owner)
        if (it.owner == u) put("share_count", shares.count { s -> s.kind == it.kind && s.itemId == it.id })
        else {
            put("shared", buildJsonObject { put("owner", pub(it.owner)); put("permission", if (perm(u, it) == "edit") "edit" else "view") })
            // A pasta do dono que este usuário não enxerga não aparece para ele.
            val key = if (it.kind == "note") "folder_id" else "parent_id"
            if (folders[it.parent]?.let { f -> perm(u, f) } == null) put(key, JsonNull)
        }
        if (it.kind == "note") put("public_slug", it.slug)
    }

    private fun ref(it: Item) = buildJsonObject { put(if (it.kind == "note") "note_id" else "folder_id", it.id) }

    private fun notify(user: Int, type: String, title: String, body: String, data: JsonObject = JsonObject(emptyMap())) {
        notifs += Notif(++ids, user, type, title, body, data)
    }

    private fun notifJson(n: Notif) = buildJsonObject {
        put("id", n.id); put("type", n.type); put("title", n.title); put("body", n.body)
        put("data", n.data); put("read", n.read); put("created_at", n.createdAt)
    }

    private fun unread(u: User) = notifs.count { it.user == u.id && !it.read }

    private fun ok() = buildJsonObject { put("ok", true) }

    private fun find(who: String?): User? {
        val w = who?.trim()?.lowercase() ?: return null
        return users.values.firstOrNull { it.email == w || (it.username != null && it.username == w.removePrefix("@")) }
    }

    private fun session(u: User, new: Boolean) = buildJsonObject { put("token", newToken(u)); put("user", me(u)); put("new", new) }

    private fun newToken(u: User) = hex(32).also { tokens[it] = u.id }

    private fun sendCode(u: User, subject: String, text: String) {
        u.code = (rnd.nextInt(900_000) + 100_000).toString(); u.codeUntil = System.currentTimeMillis() + 15 * 60_000
        outbox += Mail(u.email, subject, "$text: ${u.code}. Ele vale por 15 minutos.", u.code)
    }

    private fun me(u: User) = buildJsonObject {
        put("id", u.id); put("name", u.name); put("username", u.username); put("avatar", u.avatar)
        put("email", u.email); put("email_verified", u.verified); u.settings?.let { put("settings", it) }
        put("has_password", u.passHash != null); put("apple", u.apple); put("google", u.google); put("api_token", u.apiToken)
    }

    private fun pub(id: Int) = buildJsonObject {
        val u = users[id]
        put("id", id); put("name", u?.name ?: "Conta excluída"); put("username", u?.username); put("avatar", u?.avatar)
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun hash(pass: String) = hex(8).let { salt -> "$salt:${sha(salt + pass)}" }

    private fun check(stored: String, pass: String) = sha(stored.substringBefore(":") + pass) == stored.substringAfter(":")
}

private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull ?: false
private fun JsonObject.long(k: String) = (this[k] as? JsonPrimitive)?.longOrNull ?: 0L
private fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull

/** Início pela linha de comando: `java … br.com.zenteria.h6notas.stubs.StubServerKt [porta]` (padrão 8080). */
fun main(args: Array<String>) {
    println("Servidor substituto do H6Notas em ${StubServer(args.firstOrNull()?.toInt() ?: 8080).start()}")
}
