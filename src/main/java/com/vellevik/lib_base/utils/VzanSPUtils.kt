/*
 * Keeps the app's login profile, token, custom cookie list and assorted feature switches in
 * key-value storage through SPUtils, and announces changes on flows. Login data enters through
 * saveWZANLoginSuccess and is read back key by key, with getCookieBean rebuilding a CookieBean
 * only while isLoggedIn holds. refreshFlow receives a fresh random string after login, a uid
 * change or clearLoginMessage; openTbsFlow carries each TBS switch; customCookiesFlow mirrors the
 * stored cookie list. The cookie list, message and basic settings, and Long maps are stored as
 * Gson JSON strings and fall back to empty or default objects when parsing fails.
 */
package com.vellevik.lib_base.utils

import android.content.Context
import android.text.TextUtils
import com.google.gson.reflect.TypeToken
import com.vellevik.lib_base.base.AppContextHolder
import com.vellevik.lib_base.bean.AppBasicSettingBean
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.bean.CustomCookiesBean
import com.vellevik.lib_base.bean.CustomCookiesRequest
import com.vellevik.lib_base.bean.MsgSettingBean
import com.vellevik.lib_base.logging.AppAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.Date
import java.util.UUID

object VzanSPUtils {
	const val TAG = "VzanSPUtils ==>"
	/**
	 * Created on first use. With no replay, an emission reaches only collectors subscribed at that
	 * moment, so screens that start later must read the stored values instead. Each emission
	 * carries a new UUID string, so every refresh differs from the last.
	 */
	private val refreshFlowLazy = lazy {
		MutableSharedFlow<String>()
	}

	/**
	 * The first access reads the stored cookie JSON, so the flow starts from what is on disk;
	 * afterwards addCustomCookies and clearLoginMessage set its value directly rather than
	 * re-reading storage.
	 */
	private val cookiesFlowLazy = lazy {
		MutableStateFlow<List<CustomCookiesBean>>(getCustomCookiesList())
	}

	private val openTbsFlowLazy = lazy {
		MutableSharedFlow<Boolean>()
	}

	val refreshFlow get() = refreshFlowLazy.value

	val openTbsFlow get() = openTbsFlowLazy.value

	/**
	 * 获取自定义Cookies列表
	 */
	fun getCustomCookiesList(): MutableList<CustomCookiesBean> {
		// The stored string is "[]" when nothing is saved. A malformed string, or a JSON null that
		// fails the cast to ArrayList, is caught by the inner try and becomes an empty list, so
		// callers get an empty list rather than null.
		val json = getCustomCookiesJson()
		LogUtils.w(TAG, "getCustomCookiesList = $json")
		return try {
			val list = try {
				GsonUtils.getGson().fromJson<Any>(json, object : TypeToken<ArrayList<CustomCookiesBean>>() {}.type) as ArrayList<CustomCookiesBean>
			} catch (e: Exception) {
				e.printStackTrace()
				null
			}
			list ?: arrayListOf()
		} catch (e: Exception) {
			LogUtils.w(TAG, "解析CustomCookiesList失败: ${e.message}")
			arrayListOf()
		}
	}

	/**
	 * 设置自定义Cookies
	 */
	fun addCustomCookies(json: String?) {
		LogUtils.d(TAG, "addCustomCookies json = $json")
		// Null or empty input returns at once, touching neither storage nor the flow.
		if (json.isNullOrEmpty()) {
			return
		}

		try {
			
			val customCookiesRequest = try {
				// A body that cannot be parsed as CustomCookiesRequest yields null here and ends
				// the call at the emptiness check below with only a log line.
				GsonUtils.getGson().fromJson<Any>(json, object : TypeToken<CustomCookiesRequest>() {}.type) as CustomCookiesRequest
			} catch (e: Exception) {
				e.printStackTrace()
				null
			}
			if (customCookiesRequest == null || customCookiesRequest.customCookies.isEmpty()) {
				LogUtils.d(TAG, "customCookies不能为空")
				return
			}
			// The type is compared case-insensitively, so "ADD" and "Delete" are both accepted;
			// any other value shows a toast and changes nothing.
			val type = customCookiesRequest.type.lowercase()
			
			if (type != "add" && type != "delete") {
				ToastUtil.show("type类型错误，只能是add或delete")
				return
			}

			// Edits start from the stored list, not from the flow's current value.
			val currentList = getCustomCookiesList().toMutableList()
			
			when (type) {
				"add" -> {
					// 处理添加或修改
					customCookiesRequest.customCookies.forEach { newCookie ->
						if (newCookie.key.isNotEmpty()) {
							// Entries with an empty key are skipped. An existing key is replaced
							// in place, keeping its position; a new key is appended. Example:
							// stored [a=1], request add [a=2, b=3] gives [a=2, b=3].
							val existingIndex = currentList.indexOfFirst { it.key == newCookie.key }
							if (existingIndex >= 0) {
								// 更新现有项
								currentList[existingIndex] = newCookie
								LogUtils.d(TAG, "更新cookie key = ${newCookie.key}, value = " + newCookie.value)
							} else {
								// 添加新项
								currentList.add(newCookie)
								LogUtils.d(TAG, "添加cookie key = ${newCookie.key}, value = " + newCookie.value)
							}
						}
					}
				}

				"delete" -> {
					// 处理删除
					customCookiesRequest.customCookies.forEach { cookieToDelete ->
						if (cookieToDelete.key.isNotEmpty()) {
							// removeIf drops every stored entry with that key, duplicates
							// included; a key that is not present is passed over without a log
							// line.
							val removed = currentList.removeIf { it.key == cookieToDelete.key }
							if (removed) {
								LogUtils.d(TAG, "删除cookie key = ${cookieToDelete.key}")
							}
						}
					}
				}
			}

			// 保存到本地
			val listJson = GsonUtils.toJson2(currentList)
			// The list is persisted before the flow is updated, so a collector that re-reads
			// storage on the new value sees the same list.
			SPUtils.putString(CUSTOM_COOKIES_DATA_KEY, listJson)

			// 发送更新通知
			customCookiesFlow.value = currentList
			LogUtils.d(TAG,"addCustomCookies 成功，当前数据: $currentList")
			
		} catch (e: Exception) {
			LogUtils.w(TAG,"addCustomCookies 失败 e = ${e.message}")
			ToastUtil.show("Cookie操作失败: ${e.message}")
		}
	}

	/**
	 * Exposed as mutable, so any caller can set its value; addCustomCookies and clearLoginMessage
	 * set it after changing storage.
	 */
	val customCookiesFlow: MutableStateFlow<List<CustomCookiesBean>> get() = cookiesFlowLazy.value

	/**
	 * 获取自定义Cookies JSON字符串
	 */
	fun getCustomCookiesJson(): String {
		return SPUtils.getString(CUSTOM_COOKIES_DATA_KEY, "[]")
	}

	fun setUid(unionid: String?) {
		// Writes the same key that saveWZANLoginSuccess writes and getUnionId reads, then signals
		// a refresh.
		SPUtils.putString("vz_unionid", unionid)
		// emit suspends, so it is launched in a coroutine on the main dispatcher; with no
		// collector subscribed the emission is dropped.
		CoroutineScope(Dispatchers.Main).launch{
			refreshFlow.emit(UUID.randomUUID().toString())
		}
	}

	fun saveH5LoginPath(loginPath: String?, zbId: String?) {
		SPUtils.putString("H5LoginPath", loginPath)
		SPUtils.putString("H5_PATH_ZBID", zbId)
	}
	
	fun saveToken(token: String?) {
		// Stripping is triggered only by a leading "Bearer ", but replace then removes every
		// occurrence of it; example: "Bearer abc" is stored as "abc". Null and empty tokens are
		// stored unchanged.
		val tokenNew = if(!TextUtils.isEmpty(token)) {
			LogUtils.e("==========新的java接口调用时需要传token=======")
			if (token!!.startsWith("Bearer ")) {
				token.replace("Bearer ", "")
			} else {
				token
			}
		}else{
			token
		}
		SPUtils.putString("Token", tokenNew)
	}
	
	/**
	 * 设置是否为审核版本
	 */
	fun setAuditVersion(isAuditVersion: Boolean) {
		SPUtils.putBoolean("isAuditVersion", isAuditVersion)
	}

	/**
	 * 设置是否使用腾讯浏览服务
	 */
	fun openTBS(open: Boolean) {
		// The flag is written before the emission is launched, so isWebTbs already returns the new
		// value when collectors react; late subscribers get nothing from openTbsFlow and should
		// read isWebTbs.
		SPUtils.putBoolean("WEB_TBS", open)
		CoroutineScope(Dispatchers.Main).launch{
			openTbsFlow.emit(open)
		}
	}

	fun setWebviewUseLocalCache(isUseLocalCache: Boolean) {
		SPUtils.putBoolean("KEY_WEBVIEW_USE_LOCAL_CACHE", isUseLocalCache)
	}

	fun setUseNativePlayer(isUseNativePlayer: Boolean) {
		SPUtils.putBoolean("KEY_USE_NATIVE_PLAYER", isUseNativePlayer)
	}

	fun setH5TopicLive(h5TopicLive: String?) {
		SPUtils.putString("h5_topic_live", h5TopicLive)
	}

	fun setTopicLoginPath(topicLoginPathJson: String?) {
		SPUtils.putString("TopicLoginPath", topicLoginPathJson)
	}

	fun setTopicLoginPathZbid(topicLoginPathZbid: String?) {
		SPUtils.putString("TopicLoginPathZBID", topicLoginPathZbid)
	}

	/**
	 * 获取是否为审核版本
	 */
	val isAuditVersion: Boolean
		get() = SPUtils.getBoolean(
				"isAuditVersion", "demoAppProd".contains("Prod")
		)

	/**
	 * 是否显示协议弹框
	 */
	fun getIsShowProtocol(): Boolean {
		// Returns false until setProtocolShown has stored true.
		return SPUtils.getBoolean("show_protocol", false)
	}

	/**
	 * 设置用户已同意协议
	 */
	fun setProtocolShown() {
		SPUtils.putBoolean("show_protocol", true)
	}

	/**
	 * 保存登陆缓存信息
	 */
	fun saveWZANLoginSuccess(cookieBean: CookieBean) {
		// Each CookieBean field goes to its own key; vz_share_host and vz_backstate_host hold
		// domainUrl and serverUrl.
		SPUtils.putString("vz_key", cookieBean.key)
		SPUtils.putString("vz_domain", cookieBean.domain)
		SPUtils.putString("vz_id", cookieBean.id)
		SPUtils.putString("vz_encryid", cookieBean.encryId)
		SPUtils.putString("vz_nickname", cookieBean.nickname)
		SPUtils.putString("vz_headimgurl", cookieBean.headimgurl)
		SPUtils.putString("vz_openid", cookieBean.openid)
		SPUtils.putString("vz_unionid", cookieBean.unionid)
		SPUtils.putString("acc_uid", cookieBean.acc_uid)
		SPUtils.putString("vz_province", cookieBean.province)
		SPUtils.putString("vz_country", cookieBean.country)
		SPUtils.putString("vz_city", cookieBean.city)
		SPUtils.putString("vz_share_host", cookieBean.domainUrl)
		SPUtils.putString("vz_backstate_host", cookieBean.serverUrl)
		SPUtils.putString("vz_phone", cookieBean.phone)
		SPUtils.putBoolean("Has_Account", cookieBean.hasAccount)
		SPUtils.putString("Roles", cookieBean.roles)
		// 用来判断是否登陆
		SPUtils.putBoolean("is_login", true)
		// The authorization goes through saveToken, so a "Bearer " prefix is stripped before
		// storage.
		saveToken(cookieBean.authorization)
		// 埋点统计
		if (AppAnalytics.isEnabled()) {
			// A failure in serialising or tracking is swallowed, so it never undoes or interrupts
			// the login data already saved. The copy with a null password, key, phone and token
			// keeps those fields out of the event.
			runCatching {
				val cookieBeanJson = GsonUtils.toJson2(cookieBean.copy(password = null, key = null, phone = null, authorization = null))
				val cookieBeanMap: Map<String, Any?>? = GsonUtils.getGson().fromJson(cookieBeanJson, object : TypeToken<Map<String, Any>>() {}.type)
				AppAnalytics.track(
						"login.success",
						eventProps = mapOf("cookieBean" to cookieBeanMap),
						feature = "login"
				)
			}
		}
		// The refresh is emitted last, after every key and the login flag are written, so
		// collectors woken by it read the complete profile.
		CoroutineScope(Dispatchers.Main).launch{
			refreshFlow.emit(UUID.randomUUID().toString())
		}
	}

	/**
	 * 获取用户信息
	 */
	fun getCookieBean(): CookieBean? {
		// Returns null unless isLoggedIn holds; otherwise each string field is read back with an
		// empty-string default, so a missing key yields "" rather than null.
		if (!isLoggedIn()) return null
		val id = getUserId()
		val nickname = getNickname()
		val headimgurl = SPUtils.getString("vz_headimgurl", "")
		val key = SPUtils.getString("vz_key", "")
		val domain = SPUtils.getString("vz_domain", "")
		val encryId = getEncryId()
		val openId = getOpenId()
		val unionId = SPUtils.getString("vz_unionid", "")
		val province = SPUtils.getString("vz_province", "")
		val country = SPUtils.getString("vz_country", "")
		val city = SPUtils.getString("vz_city", "")
		val acc_uid = SPUtils.getString("acc_uid", "")
		// domainUrl comes from the current live-room info rather than the stored vz_share_host
		// value, and is null when no live-room info is held.
		val domainActivity = AppContextHolder.mainLiveRoomInfo.value?.domain()
		val serverUrl = SPUtils.getString("vz_backstate_host", "")
		val phone = SPUtils.getString("vz_phone", "")
		val authorization = getToken()
		val roles = SPUtils.getString("Roles", "")
		val hasAccount = SPUtils.getBoolean("Has_Account", false)
		return CookieBean(
				id = id,
				nickname = nickname,
				headimgurl = headimgurl,
				key = key,
				domain = domain,
				encryId = encryId,
				openid = openId,
				unionid = unionId,
				province = province,
				country = country,
				city = city,
				acc_uid = acc_uid,
				appName = AppContextHolder.appName,
				domainUrl = domainActivity,
				serverUrl = serverUrl,
				phone = phone,
				authorization = authorization,
				roles = roles,
				hasAccount = hasAccount
		)
	}

	fun getUserId(): String {
		return SPUtils.getString("vz_id", "")
	}

	fun getEncryId(): String {
		return SPUtils.getString("vz_encryid", "")
	}

	fun getOpenId(): String {
		return SPUtils.getString("vz_openid", "")
	}

	fun getKey(): String {
		return SPUtils.getString("vz_key", "")
	}

	fun getNickname(): String {
		return SPUtils.getString("vz_nickname", "")
	}

	fun getToken(): String? {
		// Strips the prefix again on read, so a stored "Bearer abc" comes back as "abc"; an absent
		// token is returned as "".
		val token = SPUtils.getString("Token", "")
		return if (!TextUtils.isEmpty(token) && token.startsWith("Bearer ")) {
			token.replace("Bearer ", "")
		} else {
			token
		}
	}

	fun getUnionId(): String {
		return SPUtils.getString("vz_unionid", "")
	}

	fun getPhone(): String? {
		return SPUtils.getString("vz_phone", "")
	}

	fun clearLoginMessage(context: Context?) {
		SPUtils.clear()
		// The cookie flow is reset to an empty list to match the cleared store without re-reading
		// it, and the refresh is signalled afterwards.
		customCookiesFlow.value = arrayListOf()
		CoroutineScope(Dispatchers.Main).launch{
			refreshFlow.emit(UUID.randomUUID().toString())
		}
	}

	// 是否已登录（仅是判断本地是否存有登录信息,若失效需重新登录）
	fun isLoggedIn(): Boolean {
		// Either the flag written at login or a non-empty vz_uid string counts.
		return SPUtils.getBoolean("is_login", false)
				|| !TextUtils.isEmpty(SPUtils.getString("vz_uid", ""))
	}

	fun isWebTbs(): Boolean {
		return SPUtils.getBoolean("WEB_TBS", false)
	}

	fun isUseNativePlayer(): Boolean {
		return SPUtils.getBoolean("KEY_USE_NATIVE_PLAYER", false)
	}

	fun isWebviewUseLocalCache(): Boolean {
		return SPUtils.getBoolean("KEY_WEBVIEW_USE_LOCAL_CACHE", false)
	}

	fun getH5LoginPath(): String {
		return SPUtils.getString("H5LoginPath", "")
	}

	fun getH5PathZbid(): String {
		return SPUtils.getString("H5_PATH_ZBID", "")
	}

	fun getH5TopicLive(): String? {
		return SPUtils.getString("h5_topic_live", "")
	}

	fun getTopicLoginPath(): String? {
		return SPUtils.getString("TopicLoginPath", "")
	}

	fun getTopicLoginPathZbid(): String {
		return SPUtils.getString("TopicLoginPathZBID", "")
	}

	val hasInviteRelation: Boolean
		get() = SPUtils.getBoolean("hasInviteRelation", false)

	fun setAgentEncryId(agentEncryId: String?) {
		SPUtils.putString("agent_encryid", agentEncryId)
	}

	fun getAgentEncryId(): String? {
		return SPUtils.getString("agent_encryid", "")
	}

	fun getLiveSubscriptionTime(zbId: String): Long {
		// A zbId with no saved time returns 0.
		val timeMap = loadLongMap("LIVE_SUBSCRIPTION_TIME")
		return timeMap[zbId] ?: 0L
	}

	fun saveLiveSubscriptionTime(zbId: String, time: Long) {
		// Read-modify-write of the whole JSON map: stored {z1=100}, saving (z2, 200) writes
		// {z1=100, z2=200}; an existing zbId is overwritten.
		val timeMap = loadLongMap("LIVE_SUBSCRIPTION_TIME", mutableMapOf())
		timeMap[zbId] = time
		saveLongMap("LIVE_SUBSCRIPTION_TIME", timeMap)
	}

	fun setH5Token(token: String) {
		SPUtils.putString("key_h5_token", token)
	}

	fun getH5Token(): String {
		return SPUtils.getString("key_h5_token", "")
	}

	fun setH5ZbId(zbId: String) {
		SPUtils.putString("key_h5_zbid", zbId)
	}

	fun getH5ZbId(): String {
		return SPUtils.getString("key_h5_zbid", "")
	}

	fun saveMsgSetting(msgSetting: MsgSettingBean?) {
		try {
			// A serialisation failure is swallowed before putString runs, leaving the previously
			// stored setting in place.
			val msgSettingJson = GsonUtils.toJson2(msgSetting)
			SPUtils.putString("MsgSetting", msgSettingJson)
		} catch (e: Exception) {
			return
		}
	}

	fun getMsgSetting(): MsgSettingBean? {
		return try {
			// An empty stored string or unparseable JSON both yield a default MsgSettingBean, so
			// callers receive an object despite the nullable return type.
			val msgSettingJson = SPUtils.getString("MsgSetting", "")
			if (TextUtils.isEmpty(msgSettingJson)) {
				return MsgSettingBean()
			}
			val bean: MsgSettingBean? = try {
				GsonUtils.getGson().fromJson(msgSettingJson, object : TypeToken<MsgSettingBean>() {}.type)
			} catch (e: Exception) {
				e.printStackTrace()
				null
			}
			bean ?: MsgSettingBean()

		} catch (e: java.lang.Exception) {
			MsgSettingBean()
		}
	}

	/**
	 * 设置h5页面是否为全屏h5页面
	 */
	fun setH5FullScreen(isH5FullScreen: Boolean) {
		SPUtils.putBoolean("vz_is_h5_full_screen", isH5FullScreen)
	}

	fun isH5FullScreen(): Boolean {
		return SPUtils.getBoolean("vz_is_h5_full_screen", false)
	}

	fun setHasInviteRelation(hasInviteRelation: Boolean) {
		SPUtils.putBoolean("hasInviteRelation", hasInviteRelation)
	}

	fun saveAppBasicSetting(appBasicSetting: AppBasicSettingBean?) {
		// Unlike saveMsgSetting, a serialisation failure here is not caught and reaches the
		// caller.
		val bundleModelsJson = GsonUtils.toJson2(appBasicSetting)
		SPUtils.putString("KEY_APP_BASIC_SETTING", bundleModelsJson)
	}

	/**
	 * 获取基础配置
	 */
	val appBasicSetting: AppBasicSettingBean
		get() {
			// Empty or unparseable stored JSON falls back to a default AppBasicSettingBean, so
			// this getter always returns an object.
			val appBasicSettingJson = SPUtils.getString("KEY_APP_BASIC_SETTING", "")
			if (appBasicSettingJson.isEmpty()) {
				return AppBasicSettingBean()
			}
			val tmp: AppBasicSettingBean? = try {
				GsonUtils.getGson().fromJson(appBasicSettingJson, object : TypeToken<AppBasicSettingBean>() {}.type)
			} catch (e: java.lang.Exception) {
				e.printStackTrace()
				null
			}
			return tmp ?: AppBasicSettingBean()
		}

	// 设置管理页面是否为表格样式
	fun setManageHomeGridLayout(isGrid: Boolean) {
		SPUtils.putBoolean("ManageHomeIsGridLayout", isGrid)
	}

	fun isManageHomeGridLayout(): Boolean {
		// Defaults to the grid layout until setManageHomeGridLayout stores a value.
		return SPUtils.getBoolean("ManageHomeIsGridLayout", true)
	}

	/**
	 * 保存Map类型的数据
	 * @param key 存储键名
	 * @param map 要保存的Map数据
	 */
	fun saveLongMap(key: String, map: MutableMap<String, Long>?) {
		// A null map deletes the key instead of storing a JSON null, so loadLongMap then returns
		// its default.
		if (map == null) {
			SPUtils.remove(key)
			return
		}
		try {
			// A failure is only logged, leaving the old stored map untouched.
			val jsonString = GsonUtils.toJson2(map) // 将Map转换为JSON字符串
			SPUtils.putString(key, jsonString)
		} catch (e: Exception) {
			LogUtils.e("保存Map数据失败: ${e.message}")
		}
	}

	/**
	 * 读取Map类型的数据
	 * @param key 存储键名
	 * @param defaultValue 默认值，如果读取失败则返回此值
	 * @return 读取到的Map数据
	 */
	fun loadLongMap(
		key: String,
		defaultValue: MutableMap<String, Long> = mutableMapOf()
	): MutableMap<String, Long> {
		try {
			val jsonString = SPUtils.getString(key, "")
			// defaultValue itself is returned for a missing key, a parse error or a JSON null that
			// fails the cast; callers that mutate the result, like saveLiveSubscriptionTime, then
			// work on that default instance.
			if (jsonString.isNullOrEmpty()) {
				return defaultValue
			}
			// 使用Gson的TypeToken来处理Map类型
			val map: MutableMap<String, Long>? = try {
				GsonUtils.getGson().fromJson<Any>(jsonString, object : TypeToken<MutableMap<String, Long>>() {}.type) as MutableMap<String, Long>
			} catch (e: Exception) {
				e.printStackTrace()
				null
			}
			return map ?: defaultValue
		} catch (e: Exception) {
			LogUtils.e("获取Map数据失败: ${e.message}")
			return defaultValue
		}
	}
	
	/**
	 * Key shared by getCustomCookiesJson and addCustomCookies for the cookie list JSON.
	 */
	private const val CUSTOM_COOKIES_DATA_KEY = "custom_cookies_data"

	/**
	 * 标记是否是调试WebView加载网址的情况
	 */
	@JvmStatic
	var isDebugWebRecent:Boolean
		get()= SPUtils.getLong("DEBUG_WEB_LAST_TIME_LONG", 0L).let {
			val now = Date().time
			// 根据时间差判断是否为调试WebView,如非24小时内调试过,则终止调试地址标志
			now - it <= 1000 * 60 * 60 * 24
		}
		set(value) =SPUtils.putLong("DEBUG_WEB_LAST_TIME_LONG",if (value) Date().time else 0L)
}
