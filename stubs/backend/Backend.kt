/*
 * Stands in for the app's backend, which can't be had here: the servers that LiveApi, SiteApi,
 * MineApiService and PangolinApi, the upgrade and patch checks, the log sinks and the log upload's
 * credential request and bucket name. `./run.sh` starts it on this machine and points the app at it
 * (lib_base.network.host, and lib_base.network.tls.host for the credential request, which must be
 * HTTPS). It answers only the endpoints the app's jobs call, by path, in the envelope their callers
 * read (isok, code, msg, data and dataObj). Its data starts from data.json beside it; what the app
 * writes is kept in memory and read back. Verification codes are printed on its console, from a
 * generator seeded in data.json, so a file of steps can repeat a run.
 */
package backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Random
import java.util.UUID
import javax.net.ssl.SSLContext

class Backend(private val data: JsonObject) {
    private val gson = Gson()
    private val random = Random(data["codeSeed"].asLong)
    private val codes = mutableMapOf<String, String>()
    private val tokens = mutableMapOf<String, JsonObject>()
    private val msgSettings = mutableMapOf<String, JsonObject>()
    private val objects = mutableMapOf<String, String>()
    private val events = mutableListOf<String>()
    private val visits = mutableListOf<Map<String, String>>()
    private val users = data.getAsJsonArray("users").map { it.asJsonObject }
    private val rooms = data.getAsJsonArray("rooms").associate { it.asJsonObject["id"].asString to it.asJsonObject }
    private val topics = data.getAsJsonArray("topics").map { it.asJsonObject }

    class Req(val method: String, val path: String, val params: Map<String, String>, val headers: Map<String, String>, val body: ByteArray) {
        operator fun get(name: String): String? = params[name]?.takeIf { it.isNotBlank() }
    }

    class Answer(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private fun envelope(value: Any?, msg: String = "ok") =
        mapOf("isok" to true, "code" to "0", "msg" to msg, "data" to value, "dataObj" to value)

    private fun refuse(msg: String) = mapOf("isok" to false, "code" to "-1", "msg" to msg)

    private fun user(r: Req): JsonObject? = r.headers["authorization"]?.removePrefix("Bearer ")?.let(tokens::get)

    /** The answer for a call that needs a logged-in user. */
    private fun withUser(r: Req, block: (JsonObject) -> Any?): Any? = user(r)?.let(block) ?: refuse("请先登录")

    private fun room(id: String?): JsonObject? = rooms[id]

    private fun sendCode(phone: String?): Any {
        if (phone == null) return refuse("请输入手机号")
        val code = (100000 + random.nextInt(900000)).toString()
        codes[phone] = code
        println("backend: verification code for $phone: $code")
        return envelope("")
    }

    /** Why a code is refused, or null once it is accepted (and used up). */
    private fun checkCode(phone: String?, code: String?): String? = when {
        phone == null -> "请输入手机号"
        code == null -> "请输入验证码"
        codes[phone] != code -> "验证码错误"
        else -> null.also { codes.remove(phone) }
    }

    private fun cookie(user: JsonObject, token: String?) = user.deepCopy().apply { token?.let { addProperty("authorization", it) } }

    private fun login(user: JsonObject): Any {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user
        return envelope(cookie(user, token))
    }

    private fun list(user: JsonObject, name: String): JsonArray = user.getAsJsonArray(name) ?: JsonArray().also { user.add(name, it) }

    private fun watched(user: JsonObject) = list(user, "watchedRooms")

    /** A topic as the history, recommendation and link lookups answer it. */
    private fun historyTopic(topic: JsonObject) = mapOf("liveUrl" to topic["liveUrl"], "zbId" to topic["zbId"], "url" to topic["liveUrl"],
        "title" to topic["title"], "cover" to topic["cover"], "zbName" to room(topic["zbId"].asString)?.get("name"))

    /** For each topic component of the home template, the room's topics, shaped by [shape]. */
    private fun liveComponents(zbId: String?, shape: (List<Map<String, Any?>>) -> Any): Any {
        if (room(zbId) == null) return refuse("直播间不存在")
        val list = topics.filter { it["zbId"].asString == zbId }.map { topic ->
            mapOf("id" to topic["id"].asString, "title" to topic["title"].asString, "types" to 0, "status" to topic["status"].asInt,
                "isPv" to 1, "pv" to topic["pv"].asLong)
        }
        return envelope(data.getAsJsonObject("homeTemplate").getAsJsonArray("tempJson").map { it.asJsonObject }
            .filter { it["type"].asString == "13" }.associate { it["id"].asString to shape(list) })
    }

    private fun page(r: Req, items: List<Any>): List<Any> {
        val size = (r["pagesize"] ?: r["limit"])?.toIntOrNull() ?: 10
        val index = r["pageindex"]?.toIntOrNull() ?: 1
        return items.drop((index - 1) * size).take(size)
    }

    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private val routes: Map<String, (Req) -> Any?> = mapOf(
        "/VNLive/SendNormalUserLoginVerifiyCode" to { r ->
            if (r["phone"] != null && users.none { it["phone"]?.asString == r["phone"] }) refuse("该手机号未注册") else sendCode(r["phone"])
        },
        "/VNLive/NormalUserLoginByPhoneV2" to { r ->
            checkCode(r["phone"], r["code"])?.let(::refuse)
                ?: users.firstOrNull { it["phone"]?.asString == r["phone"] }?.let(::login) ?: refuse("该手机号未注册")
        },
        "/VNLive/SendAccountVerifiyCodeV3" to { r -> sendCode(r["phone"]) },
        "/VNLive/BindAccountPhoneV3" to { r ->
            withUser(r) { user ->
                checkCode(r["phone"], r["code"])?.let(::refuse) ?: when {
                    users.any { it !== user && it["phone"]?.asString == r["phone"] } -> refuse("该手机号已绑定其他账号")
                    else -> envelope(true).also { user.addProperty("phone", r["phone"]) }
                }
            }
        },
        "/VNLive/AccountChanged" to { r -> withUser(r) { envelope(cookie(it, null)) } },
        "/health/v1/h5/jdt/user/join" to { r ->
            withUser(r) { user ->
                when (val code = r["code"]) {
                    null -> refuse("请输入邀请码")
                    !in data.getAsJsonArray("invitationCodes").map { it.asString } -> refuse("邀请码无效")
                    else -> envelope(mapOf("success" to true)).also { user.addProperty("invitationCode", code) }
                }
            }
        },
        "/health/v1/h5/jdt/user/hasInviteRelation" to { r -> withUser(r) { envelope(it.has("invitationCode")) } },
        "/generic/open/appSetting/getAppBasicSetting" to { _ -> envelope(data["appSetting"]) },
        "/api/v1/login/get_wx_token" to { r ->
            withUser(r) { user ->
                val token = tokens.entries.first { it.value === user }.key
                envelope(mapOf("token" to "h5-$token", "tokenExpires" to "${System.currentTimeMillis() / 1000 + 7200}",
                    "vzUserId" to user["id"].asString, "encUserid" to user["encryId"].asString))
            }
        },
        "/VNLive/IsAppMallOpen" to { r ->
            // Room "0" is no room chosen yet: the user's last room, else the demo room.
            val last = user(r)?.let { watched(it).lastOrNull()?.asString }
            val id = if (r["isDemo"] == "1") data["demoRoom"].asString else if (r["zbid"] == "0") last ?: data["demoRoom"].asString else r["zbid"]
            room(id)?.let { room ->
                user(r)?.let { user -> watched(user).apply { remove(room["id"]); add(room["id"]) } }
                envelope(listOf("mallOpen", "mallUrl", "shopOpen", "shopUrl").associateWith { room[it] } +
                    mapOf("Id" to room["id"], "Name" to room["name"], "LogoImg" to room["logoImg"]))
            } ?: refuse("直播间不存在")
        },
        "/VNLive/GetDomain" to { r -> room(r["zbId"])?.let { envelope(it["domain"]) } ?: refuse("直播间不存在") },
        "/generic/v1/wx/indexTemplate/get_bottomnaviga_setting" to { r ->
            room(r["zbid"])?.let { envelope(it["navSetting"]) } ?: refuse("直播间不存在")
        },
        "/generic/v1/wx/indexTemplate/bottomnaviga_info" to { r ->
            room(r["zbid"])?.let { room -> room["bottomMenu"]?.let(::envelope) ?: refuse("直播间未装修底部导航") } ?: refuse("直播间不存在")
        },
        "/api/v1/siteinfo/get_site_attribute_value_cache" to { r ->
            room(r["zbid"])?.let { room ->
                if (r["type"] == "851") envelope(mapOf("attrval" to gson.toJson(mapOf("color" to room["themeColor"])))) else refuse("未知的站点属性")
            } ?: refuse("直播间不存在")
        },
        "/VNLive/GetTopicViewingHistory" to { r ->
            withUser(r) { user ->
                envelope(page(r, list(user, "watchedTopics").reversed().mapNotNull { id -> topics.firstOrNull { it["id"] == id } }.map(::historyTopic)))
            }
        },
        "/VNLive/GetTopicByVouch" to { r ->
            val zbId = r["zbid"]
            envelope(page(r, topics.filter { it["zbId"].asString == zbId }.sortedByDescending { it["pv"].asInt }.map(::historyTopic)))
        },
        "/VNLive/GetTopicInfoByLiveUrl" to { r ->
            topics.firstOrNull { it["liveUrl"].asString == r["url"] }?.let { envelope(historyTopic(it)) } ?: refuse("话题不存在")
        },
        "/api/topic/video_app_config" to { r ->
            // Opening a topic's video counts as watching it.
            topics.firstOrNull { it["id"].asString == r["topicId"] }?.let { topic ->
                user(r)?.let { user -> list(user, "watchedTopics").apply { remove(topic["id"]); add(topic["id"]) } }
                envelope(mapOf("topicId" to topic["id"], "zbId" to topic["zbId"], "liveUrl" to topic["liveUrl"], "status" to topic["status"]))
            } ?: mapOf("isok" to false, "code" to "DataNull", "msg" to "话题不存在")
        },
        "/shortplay/isGray" to { r ->
            room(r["zbId"])?.let { room -> envelope(r["names"].orEmpty().split(",").filter { it in room.getAsJsonArray("features").map { f -> f.asString } }) }
                ?: refuse("直播间不存在")
        },
        "/hotfix_open/version_check" to { r ->
            val patch = data.getAsJsonObject("release").getAsJsonObject("patch")
            if (r["baseVersion"] == patch["baseVersion"].asString) envelope(patch) else refuse("没有该版本的补丁")
        },
        "/generic/v1/wx/indexTemplate/get_inusetemplate" to { r ->
            room(r["zbid"])?.let {
                val template = data.getAsJsonObject("homeTemplate").deepCopy()
                template.addProperty("tempJson", template["tempJson"].toString())
                envelope(template)
            } ?: refuse("直播间不存在")
        },
        "/generic/v1/wx/indexTemplate/get_use_indextemplate_data" to { r -> liveComponents(r["zbId"]) { mapOf("type" to 13, "data" to it) } },
        "/generic/v1/wx/indexTemplate/get_use_indextemplate_data_pv" to { r ->
            liveComponents(r["zbId"]) { list -> mapOf("data" to list.map { it.filterKeys { k -> k in setOf("id", "status", "isPv", "pv") } }) }
        },
        "/home/api/Generalize/SiteInfoById" to { r ->
            room(r["zbid"])?.let { room ->
                val info = room.getAsJsonObject("siteInfo")
                envelope(mapOf("id" to room["id"], "generalizeShopId" to info["generalizeShopId"], "applyId" to info["applyId"],
                    "isMemberShipLevel" to (info["applyId"].asInt == 18)))
            } ?: refuse("直播间不存在")
        },
        "/api/live/get_site_info" to { r -> room(r["zbid"])?.let { envelope(mapOf("versionName" to it.getAsJsonObject("siteInfo")["versionName"])) } ?: refuse("直播间不存在") },
        "/api/v1/wx/indextemplate/get_siteinfomodule_data" to { r ->
            room(r["zbid"])?.let { room ->
                envelope(mapOf("httpsDomainUrl" to room["domain"], "roleId" to "0", "liveSet" to mapOf("enableGray" to "0")))
            } ?: refuse("直播间不存在")
        },
        "/api/v1/wx/indextemplate/get_user_info" to { r ->
            withUser(r) { user -> envelope(mapOf("isFocus" to (r["liveId"]?.let { JsonPrimitive(it) in list(user, "focus") } == true), "roleId" to "0")) }
        },
        "/liveajax/savefocus" to { r ->
            withUser(r) { user ->
                val room = room(r["liveid"]) ?: return@withUser refuse("直播间不存在")
                list(user, "focus").apply { remove(room["id"]); if (r["cancleFlag"] == "1") add(room["id"]) }
                envelope(r["cancleFlag"] == "1")
            }
        },
        "/home/api/Generalize/Generalizerule" to { r -> room(r["zbid"])?.let { envelope(emptyMap<String, Any>()) } ?: refuse("直播间不存在") },
        "/shop/v3/H5/shop/product/getStoreSetting" to { r -> room(r["zbId"])?.let { envelope(mapOf("storeIsProtected" to false)) } ?: refuse("直播间不存在") },
        "/health/v1/h5/customer/getFollowInfo" to { r -> room(r["zbId"])?.let { envelope(it["follow"]) } ?: refuse("直播间不存在") },
        "/VNLive/getRecentWatchedLiveRooms" to { r ->
            withUser(r) { user ->
                envelope(watched(user).reversed().mapNotNull { room(it.asString) }
                    .map { mapOf("id" to it["id"], "name" to it["name"], "logoImg" to it["logoImg"]) })
            }
        },
        "/v1/app-msg-setting/view" to { r ->
            withUser(r) { user ->
                val appid = r["appid"] ?: return@withUser refuse("缺少 appid")
                envelope(msgSettings["${user["id"].asString}/$appid"]
                    ?: mapOf("appid" to appid, "liveStreamAlertEnable" to "1", "liveSubscribe" to emptyList<Any>()))
            }
        },
        "/v1/app-msg-setting/save" to { r ->
            withUser(r) { user ->
                val setting = JsonParser.parseString(String(r.body)).asJsonObject
                val appid = setting["appid"]?.takeUnless { it.isJsonNull }?.asString ?: return@withUser refuse("缺少 appid")
                setting.addProperty("id", "${user["id"].asString}-$appid")
                msgSettings["${user["id"].asString}/$appid"] = setting
                envelope(setting)
            }
        },
        "/upgrade_version" to { r ->
            val release = data.getAsJsonObject("release")
            val version = r["version"]
            when {
                version == null -> refuse("缺少版本号")
                compareVersions(version, release["versionName"].asString) < 0 -> envelope(release, "发现新版本 ${release["versionName"].asString}")
                else -> envelope(null, "已是最新版本")
            }
        },
        "/v1/common/sink_config" to { _ ->
            val url = "https://sink.example/es/app"
            val now = System.currentTimeMillis() / 1000
            envelope(mapOf("now" to now, "ywSinkExpires" to now + 3600, "ywSinkUrl" to url, "ywSinkMd5" to md5(url)))
        },
        "/es/app" to { r -> events.add(URLDecoder.decode(String(r.body), "UTF-8")); Answer(200, ByteArray(0)) },
        "/nativepage/visit" to { r ->
            when {
                r["zbid"] == null || r["pageType"] == null -> refuse("缺少直播间或页面")
                else -> envelope(visits.size + 1).also {
                    visits.add(r.params)
                    println("backend: page visit recorded: ${r.params}")
                }
            }
        },
    )

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split(".").map { it.toIntOrNull() ?: 0 }
        val y = b.split(".").map { it.toIntOrNull() ?: 0 }
        return (0 until maxOf(x.size, y.size)).map { x.getOrElse(it) { 0 }.compareTo(y.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0
    }

    /** The log upload's credential request, served over TLS: a bucket target for the user's log file. */
    fun credentials(r: Req): Any {
        val request = JsonParser.parseString(String(r.body)).asJsonObject
        val uid = request["uid"]?.asString.orEmpty()
        val file = request["file"]?.asString.orEmpty()
        if (uid.isBlank() || file.isBlank()) return refuse("缺少用户或文件")
        val bucket = "applog-1250000000"
        val region = "ap-local"
        val key = "applog/$uid/${file.substringBeforeLast('.')}.log"
        val token = UUID.randomUUID().toString()
        objects[key] = "token:$token"
        val now = System.currentTimeMillis() / 1000
        return mapOf("isok" to true, "code" to "0", "msg" to "ok", "dataObj" to mapOf(
            "url" to "https://$bucket.cos.$region.myqcloud.com/$key", "bucket" to bucket, "region" to region,
            "tmpSecretId" to "id-$token", "tmpSecretKey" to "key-$token", "token" to token,
            "startTime" to "$now", "expiredTime" to "${now + 1800}"))
    }

    /** A log file put to the bucket with the token its credential request was given. */
    private fun putObject(r: Req): Answer {
        val key = r.path.removePrefix("/")
        // Only the x-cos-security-token header is matched against the token that credentials
        // stored for this key. The Authorization signature made with tmpSecretId and tmpSecretKey
        // is not verified, and expiredTime is not enforced. COS itself refuses a request whose
        // signature does not verify or whose temporary credentials have expired.
        if (objects[key] != "token:${r.headers["x-cos-security-token"]}") {
            return Answer(403, "<Error><Code>InvalidToken</Code><Message>unknown upload token</Message></Error>".toByteArray(), "application/xml")
        }
        // Only the body's size is kept, not its bytes. The entry also stops holding the token, so
        // a second PUT of the same key with the same token gets 403. COS instead stores the object
        // for reading back and accepts temporary credentials for repeated requests until they
        // expire; a GET on this path here falls through to the routes and gets 404.
        objects[key] = "stored:${r.body.size}"
        println("backend: log package stored: $key (${r.body.size} bytes)")
        return Answer(200, ByteArray(0))
    }

    fun handle(ex: HttpExchange, tls: Boolean, log: File) {
        val body = ex.requestBody.readBytes()
        val params = linkedMapOf<String, String>()
        fun form(text: String?) = text?.split("&")?.filter { it.contains("=") }?.forEach {
            val (k, v) = it.split("=", limit = 2)
            params[URLDecoder.decode(k, "UTF-8")] = URLDecoder.decode(v, "UTF-8")
        }
        form(ex.requestURI.rawQuery)
        val text = String(body)
        if (text.trimStart().startsWith("{")) {
            runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()?.entrySet()?.forEach { (k, v: JsonElement) ->
                params[k] = if (v.isJsonPrimitive) v.asString else v.toString()
            }
        } else if (ex.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/x-www-form-urlencoded")) {
            form(text)
        }
        val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val r = Req(ex.requestMethod, ex.requestURI.path, params, headers, body)
        log.appendText("${r.method} ${r.path} $params\n")
        val answer = try {
            when {
                tls && r.path == "/api/ajax/applogsts" -> credentials(r)
                r.method == "PUT" && r.path.startsWith("/applog/") -> putObject(r)
                else -> routes[r.path]?.invoke(r) ?: Answer(404, gson.toJson(refuse("not served: ${r.path}")).toByteArray())
                    .also { println("backend: not served: ${r.method} ${r.path}") }
            }
        } catch (e: Exception) {
            Answer(500, gson.toJson(refuse("${e.javaClass.simpleName}: ${e.message}")).toByteArray())
        }
        val reply = answer as? Answer ?: Answer(200, gson.toJson(answer).toByteArray())
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }
}

/**
 * Arguments: the data file and a file to write the ports to ("<http> <https>"); each request is
 * logged to backend.log beside that file. The TLS server uses the JVM's default key store
 * (javax.net.ssl.keyStore).
 */
fun main(args: Array<String>) {
    val backend = Backend(JsonParser.parseString(File(args[0]).readText()).asJsonObject)
    val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    https.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
    val log = File(args[1]).resolveSibling("backend.log").apply { writeText("") }
    http.createContext("/") { ex -> synchronized(backend) { backend.handle(ex, false, log) } }
    https.createContext("/") { ex -> synchronized(backend) { backend.handle(ex, true, log) } }
    http.start()
    https.start()
    File(args[1]).writeText("${http.address.port} ${https.address.port}\n")
    println("backend: serving on 127.0.0.1:${http.address.port} (TLS ${https.address.port})")
}
