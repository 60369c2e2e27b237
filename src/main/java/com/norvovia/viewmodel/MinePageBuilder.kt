/*
 * Turns JSON configuration and user data into UI models for a personal-center page.
 * parseMenuConfig reads the "menu_setting" array of the type-1 entry into a MenuConfig of
 * visibility flags and titles. buildOverview combines that config with user, points, coupon,
 * member and follow data into a MineOverviewUiModel. buildPageSections parses a similar array into
 * a leading grid of base menu items, followed by one section per other eligible entry. Those
 * sections are sorted by "index", then by a priority that puts customer-service sections first,
 * then by source position. Menu items take destinations and icons from MineMenuRegistry, any
 * exception inside the parsers yields defaults or an empty list, and three comparator classes
 * chain the same three sort keys.
 */
package com.norvovia.viewmodel

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.norvovia.bean.FollowInfoBean
import com.norvovia.bean.MineAfterSaleCityUiModel
import com.norvovia.bean.MineAfterSalePhoneSectionUiModel
import com.norvovia.bean.MineAgentCenterSectionUiModel
import com.norvovia.bean.MineCodeEntryUiModel
import com.norvovia.bean.MineCustomerCodeSectionUiModel
import com.norvovia.bean.MineCustomerServiceSectionUiModel
import com.norvovia.bean.MineDestination
import com.norvovia.bean.MineHealthFollowInfoUiModel
import com.norvovia.bean.MineMemberUiModel
import com.norvovia.bean.MineMenuItemUiModel
import com.norvovia.bean.MineMenuLayout
import com.norvovia.bean.MineMenuSectionUiModel
import com.norvovia.bean.MineMessageCenterUiModel
import com.norvovia.bean.MineOrderAuthSectionUiModel
import com.norvovia.bean.MineOrderBadgeBean
import com.norvovia.bean.MineOverviewUiModel
import com.norvovia.bean.MinePageSectionUiModel
import com.norvovia.bean.MineQuickEntryUiModel
import com.norvovia.bean.MineStoreBindCardUiModel
import com.norvovia.bean.MineStoreInfoUiModel
import kotlin.comparisons.compareValues

object MinePageBuilder {

    const val TYPE_NONE = 0
    const val TYPE_CONFIG = 1
    const val TYPE_TOP_BANNER = -1
    const val TYPE_TOP_SECTION = -2
    const val TYPE_MEMBER_PROMO = 77
    const val MEMBER_LEVEL_HIGH: Int = -10
    const val MEMBER_LEVEL_MID: Int = -9
    const val MEMBER_LEVEL_LOW: Int = -8

    const val TYPE_ORDER_AUTH: Int = 113
    const val TYPE_BADGE_CAP: Int = 99

    const val TYPE_ORDER_SECTION = 2
    const val TYPE_COUPON = 3
    const val TYPE_LIVE_BANNER = 5
    const val TYPE_FOLLOW_INFO = 30
    const val TYPE_AFTER_SALE_LIST = 35
    const val TYPE_AFTER_SALE_DETAIL = 36
    const val TYPE_WALLET = 48
    const val TYPE_COIN = 67
    const val TYPE_ACCOUNT_BOUND = 73
    const val TYPE_ADDRESS = 70
    const val TYPE_ACCOUNT_SECTION = 4
    const val TYPE_MESSAGE_CENTER = 60
    const val TYPE_SERVICE_CENTER = 61
    const val TYPE_HELP = 109
    const val TYPE_ACCOUNT_SEC = 110
    const val TYPE_STORE_HOLDER = 111
    const val TYPE_RANGE_LIMITED_SECTION = 11
    const val PAGE_STYLE_GRID = 1
    const val PAGE_STYLE_LIST = 2

    const val TYPE_LIVE_SCOPE = 5
    const val TYPE_CUSTOMER_CODE = 6
    const val TYPE_CUSTOMER_SERVICE = 63
    const val TYPE_AGENT_CENTER = 10
    const val TYPE_AFTER_SALE_PHONE = 14
    const val FLAG_ON = 1

    /**
     * Equal to MineMenuRegistry.defaultLiveId. For this live id the overview hides the
     * person-center entry and the member block.
     */
    const val EXCLUDED_LIVE_ID = "75999"

    /**
     * Top-level entries of type 13 never become sections. Type-4 sections also filter out child
     * items of type 13 separately.
     */
    val HIDDEN_TYPES = setOf<Int>(13)

    val SECTION_INDEX_TYPES = setOf<Int>(TYPE_CUSTOMER_CODE, TYPE_CUSTOMER_SERVICE, TYPE_ORDER_AUTH, TYPE_AGENT_CENTER, 14)

    /**
     * Child menu items of type 35 are removed from every dynamic section.
     */
    val EXCLUDED_TYPES = setOf<Int>(TYPE_AFTER_SALE_LIST)

    /**
     * A null or blank input, a top-level value that is not an array, a non-object entry inside
     * menu_setting, or any other exception all return the default MenuConfig.
     */
    fun parseMenuConfig(menuConfigJson: String?): MenuConfig {
        if (menuConfigJson.isNullOrBlank()) {
            return MenuConfig()
        }
        return runCatching {
            val config = JsonParser.parseString(menuConfigJson).asJsonArray
            // Only the first type-1 entry counts. If it has no "menu_setting" array, every flag
            // below falls back to its default and couponTypes is empty.
            val menuSetting = config.firstOrNull {
                JsonFieldReader.readInt(JsonFieldReader.toJsonObjectOrNull(it), "type") == TYPE_CONFIG
            }?.let { JsonFieldReader.toJsonObjectOrNull(it) }
                ?.get("menu_setting")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: JsonArray()
            // Only a type-6 entry that is visible and has position 1 provides the header title.
            // buildDynamicSection skips such position-1 entries, so they appear in the header
            // rather than as a page section.
            val customerCodeItem = config.firstOrNull {
                val item = JsonFieldReader.toJsonObjectOrNull(it)
                JsonFieldReader.readInt(item, "type") == TYPE_CUSTOMER_CODE &&
                    JsonFieldReader.readInt(item, "visible") == 1 &&
                    JsonFieldReader.readInt(item, "position") == 1
            }?.let { JsonFieldReader.toJsonObjectOrNull(it) }
            val couponTypes = readChildStringList(menuSetting, TYPE_COUPON)
            // True only when a type-2 entry exists and its "expand" is 1. A missing entry or any
            // other value gives false.
            val memberSectionExpand = menuSetting.firstOrNull {
                JsonFieldReader.readInt(it.asJsonObject, "type") == TYPE_EXPAND_CONTROL }?.asJsonObject
                ?.let { JsonFieldReader.readInt(it, "expand") == 1 } == true
            // Each flag is looked up by its numeric entry type in menu_setting. For example,
            // showPoints reads type 4, showAccount type 5 and showBankCard type 70. An absent
            // entry takes the default shown, and a present entry is visible only when "visible" is
            // 1. showCoupon also requires at least one coupon type, so an empty childNode value
            // array hides the coupon entry even when it is marked visible.
            MenuConfig(
                showAvatar = isSectionVisible(menuSetting, TYPE_TOP_BANNER, defaultVisible = true),
                showNickname = isSectionVisible(menuSetting, TYPE_TOP_SECTION, defaultVisible = true),
                showUserId = isSectionVisible(menuSetting, TYPE_NONE, defaultVisible = true),
                showPersonCenter = isSectionVisible(menuSetting, TYPE_CONFIG, defaultVisible = true),
                showChangeAccount = isSectionVisible(menuSetting, TYPE_COIN),
                showBought = isSectionVisible(menuSetting, TYPE_FOLLOW_INFO, defaultVisible = true),
                showMember = isSectionVisible(menuSetting, TYPE_EXPAND_CONTROL, defaultVisible = true),
                showCoupon = isSectionVisible(menuSetting, TYPE_COUPON, defaultVisible = true) && couponTypes.isNotEmpty(),
                showPoints = isSectionVisible(menuSetting, TYPE_ACCOUNT_SECTION, defaultVisible = true),
                showAccount = isSectionVisible(menuSetting, TYPE_LIVE_SCOPE, defaultVisible = true),
                showBankCard = isSectionVisible(menuSetting, TYPE_ADDRESS),
                showDeliveryCode = isSectionVisible(menuSetting, TYPE_AFTER_SALE_LIST),
                showCouponCode = isSectionVisible(menuSetting, TYPE_AFTER_SALE_DETAIL),
                showAgentInformation = isSectionVisible(menuSetting, TYPE_MESSAGE_CENTER),
                showAgentPhone = isSectionVisible(menuSetting, TYPE_HELP),
                showBindStore = isSectionVisible(menuSetting, TYPE_WALLET),
                showStoreInfo = isSectionVisible(menuSetting, TYPE_SERVICE_CENTER),
                memberExpandedByDefault = memberSectionExpand,
                headerCustomerCodeTitle = customerCodeItem?.let {
                    // "name" is read before "title", and a blank result becomes an empty string.
                    JsonFieldReader.readString(it, "name", "title")
                }?.ifBlank { null }.orEmpty(),
                couponTitle = readSectionName(menuSetting, TYPE_COUPON, ""),
                deliveryCodeTitle = readSectionName(menuSetting, TYPE_AFTER_SALE_LIST, ""),
                couponCodeTitle = readSectionName(menuSetting, TYPE_AFTER_SALE_DETAIL, ""),
                showCouponTitle = false,
                couponShowTypes = couponTypes
            )
        }.getOrDefault(MenuConfig())
    }

    /**
     * The user object comes from the first nested "userInfo", "user" or "data" object, or from the
     * root when none is present. A null or blank id yields fallbackUserId.
     */
    fun resolveUserId(userInfoJson: JsonElement?, fallbackUserId: String): String {
        val user = JsonFieldReader.findObject(userInfoJson, "userInfo", "user", "data")
            ?: JsonFieldReader.toJsonObjectOrNull(userInfoJson)
        return JsonFieldReader.readString(user, "", "", "userId").orEmpty().ifBlank { fallbackUserId }
    }

    fun buildOverview(
        liveId: String,
        liveName: String,
        themeColor: String,
        domainUrl: String,
        config: MenuConfig,
        isPlatformMode: Boolean = false,
        userInfoJson: JsonElement?,
        customMsgNum: Int,
        integralJson: JsonElement?,
        couponJson: JsonElement?,
        pointsNameJson: String?,
        memberInfoJson: JsonElement?,
        memberLevelsJson: JsonElement?,
        followInfo: FollowInfoBean?,
        messageCenter: MineMessageCenterUiModel,
        hasUnreadNotice: Boolean,
        likeNum: Int,
        collectNum: Int,
        baseUnreadCount: Int,
        isFollowPage: Boolean,
        fallbackUser: FallbackUser
    ): MineOverviewUiModel {
        // Uses the same lookup as resolveUserId, so both functions agree on which object holds the
        // user fields.
        val user = JsonFieldReader.findObject(userInfoJson, "userInfo", "user", "data")
            ?: JsonFieldReader.toJsonObjectOrNull(userInfoJson)
        val userId = JsonFieldReader.readString(user, "", "", "userId").orEmpty().ifBlank { fallbackUser.id }
        // Tries the keys in order and falls back to the fallback user's nickname when all are
        // blank.
        val nickname = JsonFieldReader.readString(user, "nickname", "nickName", "name").orEmpty()
            .ifBlank { fallbackUser.nickname.ifBlank { "" } }
        val avatar = JsonFieldReader.readString(user, "headimgurl", "headImgUrl", "avatar", "avatarUrl").orEmpty()
            .ifBlank { fallbackUser.avatarUrl }
        // The first present key wins, and missing values count as 0 so the badge text below is
        // never empty.
        val points = JsonFieldReader.readIntAny(integralJson, "grantIntegralNum", "integralNum", "total") ?: 0
        val couponCount = JsonFieldReader.readIntAny(couponJson, "couponNumber", "count", "total") ?: 0
        // A single URL builder supplies every destination in the overview, so all of them share
        // the same live id, user id and domain.
        val urls = MineUrlBuilder(liveId, userId, domainUrl)
        // Custom messages count only when enabled. For example, base 3 plus custom 5 gives 8 when
        // enabled and 3 when disabled.
        val unreadTotal = baseUnreadCount + if (messageCenter.customMsgEnabled) customMsgNum else 0

        val accountTitle = config.couponTitle.ifBlank { "" }
        // The points entry is titled with pointsNameJson only when that string is non-blank.
        val deliveryTitle = pointsNameJson?.takeIf { it.isNotBlank() } ?: ""
        val couponCodeTitle = if (config.showCouponTitle) "" else ""

        // Quick entries keep a fixed order (bought, coupon, points, income, bank card), each
        // included only when its config flag is set.
        val quickEntries = mutableListOf<MineQuickEntryUiModel>()
        if (config.showBought) {
            quickEntries += createQuickEntry("bought", "", "shopping-bag-3-line", urls.boughtDestination())
        }
        if (config.showCoupon) {
            // The coupon types are passed as one comma-joined string, so ["0","1"] becomes "0,1".
            // The badge shows the count even when it is 0.
            quickEntries += createQuickEntry(
                id = "coupon",
                title = accountTitle,
                iconName = "coupon-3-line",
                destination = urls.couponDestination(config.couponShowTypes.joinToString(separator = ",")),
                badgeText = couponCount.toString()
            )
        }
        if (config.showPoints) {
            // The points entry badge carries the points total, defaulting to "0".
            quickEntries += createQuickEntry("points", deliveryTitle, "coins-line", urls.pointsDestination(), points.toString())
        }
        if (config.showAccount) {
            quickEntries += createQuickEntry("income", couponCodeTitle, "wallet-3-line", urls.incomeDestination())
        }
        if (config.showBankCard) {
            quickEntries += createQuickEntry("bank_card", "", "bank-card-line", urls.bankCardDestination())
        }

        // Code entries follow the same pattern as quick entries, gated by showDeliveryCode and
        // showCouponCode and titled from the config.
        val codeEntries = mutableListOf<MineCodeEntryUiModel>()
        if (config.showDeliveryCode) {
            val title = config.deliveryCodeTitle.ifBlank { "" }
            codeEntries += createCodeEntry("delivery_code", title, "qr-code-line", urls.deliveryCodeDestination())
        }
        if (config.showCouponCode) {
            val title = config.couponCodeTitle.ifBlank { "" }
            codeEntries += createCodeEntry("coupon_code", title, "coupon-line", urls.couponCodeDestination())
        }

        // True when "bought" is the only quick entry
        val quickPanelVisible = config.showCoupon ||
            config.showPoints ||
            config.showAccount

        // The follow-info flag is set only when bought is shown and coupon, points and income are
        // all hidden. The person center is hidden on the follow page and for the excluded live id.
        // followInfo is filled only on the follow page, while the store bind card depends only on
        // the config.
        return MineOverviewUiModel(
            liveTitle = liveName,
            liveId = liveId,
            themeColor = themeColor,
            avatarUrl = avatar,
            displayName = nickname,
            userId = userId,
            showAvatar = config.showAvatar,
            showNickname = config.showNickname,
            showUserId = config.showUserId,
            showNonFollowContent = !isFollowPage,
            showPersonCenter = config.showPersonCenter && liveId != EXCLUDED_LIVE_ID && !isFollowPage,
            showChangeAccount = config.showChangeAccount,
            showMessageRedDot = hasUnreadNotice,
            showFollowInfo = config.showBought && !quickPanelVisible,
            isPlatformMode = isPlatformMode,
            platformTitle = if (isPlatformMode) "平台个人中心" else "示例个人中心",
            headerTitle = config.headerCustomerCodeTitle,
            headerCodeUrl = urls.customerCodeDestination().url,
            likeNum = likeNum,
            collectNum = collectNum,
            unreadBadgeText = unreadTotal.takeIf { it > 0 }?.let {
                // Non-positive totals give no badge. For example, 42 shows "42", while 100 or more
                // shows "99+".
                if (it >= 100) "99+" else it.toString()
            },
            messageCenter = messageCenter,
            followInfo = if (isFollowPage) buildFollowInfo(config, followInfo) else null,
            storeBindCard = buildStoreBindCard(config, followInfo),
            homeUrl = urls.liveHomeDestination(),
            watchedUrl = urls.liveFocusDestination(),
            notificationUrl = urls.legacyMessageDestination(),
            messageCenterUrl = urls.messageDestination(),
            personInfoUrl = urls.accountInfoDestination(),
            personCenterUrl = urls.legacyPersonCenterDestination(),
            switchAccountUrl = urls.switchAccountDestination(),
            quickEntries = quickEntries,
            codeEntries = codeEntries,
            member = if (config.showMember && liveId != EXCLUDED_LIVE_ID) {
                // The member block is built only when showMember is on and the live id is not the
                // excluded one; otherwise it is null.
                buildMember(memberInfoJson, memberLevelsJson, urls, config.memberExpandedByDefault)
            } else {
                null
            }
        )
    }

    fun buildPageSections(
        sections: String?,
        liveId: String,
        domainUrl: String,
        isPlatformMode: Boolean,
        isStoreHolder: Boolean,
        badgeData: MineOrderBadgeBean? = null,
        generalizeUserId: String = "",
        showGeneralize: Boolean = false,
        accountBoundAlipay: Boolean? = null,
        refreshFollowInfo: Boolean? = null,
        canSwitchFollowStore: Boolean? = null,
        support400Enabled: Boolean = false
    ): List<MinePageSectionUiModel> {
        // With no input there are no sections, not even the base grid.
        if (sections.isNullOrBlank()) {
            return emptyList()
        }
        return runCatching {
            // Any exception, including a non-array top level or a failure while building one
            // section, discards every section and returns an empty list.
            val array = JsonParser.parseString(sections).asJsonArray
            // The base grid draws its items from the first type-1 entry, the same entry
            // parseMenuConfig reads.
            val userConfig = array.firstOrNull {
                JsonFieldReader.readInt(JsonFieldReader.toJsonObjectOrNull(it), "type") == TYPE_CONFIG
            }?.let { JsonFieldReader.toJsonObjectOrNull(it) }
            // Elements of menu_setting that are not JSON objects are dropped.
            val baseItems = JsonFieldReader.asArrayOrNull(userConfig?.get("menu_setting"))
                ?.mapNotNull { JsonFieldReader.toJsonObjectOrNull(it) }
                ?.orEmpty()
                ?: emptyList()
            val result = mutableListOf<MinePageSectionUiModel>()
            // Items must be visible and pass shouldShowMenuType, which admits only types -10, -9,
            // -8 and 77 depending on the mode. Items without a title or destination are then
            // dropped.
            val baseMenuItems = baseItems
                .filter { JsonFieldReader.readInt(it, "visible") == 1 }
                .filter { shouldShowMenuType(JsonFieldReader.readInt(it, "type"), isPlatformMode, isStoreHolder) }
                .mapNotNull { buildMenuItem(it, liveId, domainUrl) }
            // The base grid always comes first, stays out of the sort below, and is omitted when
            // it has no items.
            if (baseMenuItems.isNotEmpty()) {
                result += MineMenuSectionUiModel("base_extra", "", MineMenuLayout.GRID, baseMenuItems)
            }

            // Entries for which buildDynamicSection returns null are skipped, and sourcePosition
            // keeps their original array index for tie-breaking.
            val dynamicSections = mutableListOf<IndexedSection>()
            array.forEachIndexed { sourcePosition, element ->
                dynamicSections += buildDynamicSection(
                    element = element,
                    sourcePosition = sourcePosition,
                    liveId = liveId,
                    domainUrl = domainUrl,
                    isPlatformMode = isPlatformMode,
                    isStoreHolder = isStoreHolder,
                    badgeData = badgeData,
                    generalizeUserId = generalizeUserId,
                    showGeneralize = showGeneralize,
                    accountBoundAlipay = accountBoundAlipay,
                    refreshFollowInfo = refreshFollowInfo,
                    canSwitchFollowStore = canSwitchFollowStore,
                    support400Enabled = support400Enabled
                ) ?: return@forEachIndexed
            }
            // Sorts by "index" ascending, then priority, then source position. For example, a
            // customer-service section and a menu section that both have index 2 put customer
            // service first, because its priority is 0.
            val sortedDynamicSections = dynamicSections.sortedWith(
                compareBy<IndexedSection>(
                    { it.order },
                    { it.priority },
                    { it.sourceIndex }
                )
            )
            sortedDynamicSections.forEach { result += it.model }
            result
        }.getOrDefault(emptyList())
    }

    /**
     * Carries the three sort keys next to the section model so the sort never needs to re-read the
     * JSON.
     */
    data class IndexedSection(
        val order: Int,
        val priority: Int,
        val sourceIndex: Int,
        val model: MinePageSectionUiModel
    )

    /**
     * Returns null for entries that are not shown, so the caller simply skips them.
     */
    private fun buildDynamicSection(
        element: JsonElement,
        sourcePosition: Int,
        liveId: String,
        domainUrl: String,
        isPlatformMode: Boolean,
        isStoreHolder: Boolean,
        badgeData: MineOrderBadgeBean?,
        generalizeUserId: String,
        showGeneralize: Boolean,
        accountBoundAlipay: Boolean?,
        refreshFollowInfo: Boolean?,
        canSwitchFollowStore: Boolean?,
        support400Enabled: Boolean
    ): IndexedSection? {
        /**
         * Non-object elements and entries without an integer "type" produce no section.
         */
        val item = JsonFieldReader.toJsonObjectOrNull(element)
            ?: return null
        val type = JsonFieldReader.readInt(item, "type") ?: return null
        val title = JsonFieldReader.readString(item, "name", "title")
            .orEmpty()
        /**
         * A missing "index" sorts as 0, which places the entry ahead of every positive index.
         */
        val orderIndex = JsonFieldReader.readInt(item, "index") ?: 0
        /**
         * Skips the type-1 config entry, hidden type 13 and any entry whose "visible" is not 1.
         * Also skips type 12 when showGeneralize is false, and agent-center entries with
         * show_scope 1 outside platform mode.
         */
        if (type == TYPE_CONFIG ||
            type in HIDDEN_TYPES ||
            JsonFieldReader.readInt(item, "visible") != FLAG_ON ||
            (type == TYPE_GENERALIZE_ENTRY && !showGeneralize) ||
            (type == TYPE_AGENT_CENTER && JsonFieldReader.readInt(item, "show_scope") == FLAG_ON && !isPlatformMode)
        ) {
            return null
        }
        val section: MinePageSectionUiModel? = when (type) {
            // Position-1 customer-code entries are shown as the header title by parseMenuConfig,
            // so here they produce no section.
            TYPE_CUSTOMER_CODE -> item.takeIf { JsonFieldReader.readInt(it, "position") != FLAG_ON }?.let {
                MineCustomerCodeSectionUiModel(
                    id = type.toString(),
                    title = title.ifBlank { "" }
                )
            }
            // The agent-center destination is built from the live id and domain alone.
            TYPE_AGENT_CENTER -> MineAgentCenterSectionUiModel(
                id = type.toString(),
                title = title.ifBlank { "" },
                destination = MineUrlBuilder(liveId, baseUrl = domainUrl).agentCenterDestination()
            )
            TYPE_CUSTOMER_SERVICE -> MineCustomerServiceSectionUiModel(
                id = type.toString(),
                title = title.ifBlank { "" }
            )
            TYPE_ORDER_AUTH -> MineOrderAuthSectionUiModel(
                id = type.toString(),
                title = title.ifBlank { "" },
                destination = MineUrlBuilder(liveId, baseUrl = domainUrl).orderAuthDestination()
            )
            // The after-sale phone section exists only when support400Enabled is set. The area
            // picker is used unless "use_area_picker" is explicitly false.
            TYPE_AFTER_SALE_PHONE -> if (support400Enabled) {
                MineAfterSalePhoneSectionUiModel(
                    id = type.toString(),
                    title = title.ifBlank { "" },
                    cities = parseCities(item),
                    fixedPhones = parseStringList(item.get("phone_list")),
                    workTime = JsonFieldReader.readString(item, "work_time").orEmpty(),
                    usePickerFlow = JsonFieldReader.readBoolean(item, "use_area_picker") != false
                )
            } else {
                null
            }
            else -> {
                // Generic sections need page_style 1 (grid) or 2 (list). Any other or missing
                // value drops the whole section.
                val layout = when (JsonFieldReader.readInt(item, "page_style")) {
                    PAGE_STYLE_GRID -> MineMenuLayout.GRID
                    PAGE_STYLE_LIST -> MineMenuLayout.LIST
                    else -> return null
                }
                // The filters run in order: type 13 items are removed from type-4 sections, then
                // non-visible items, items hidden by visible_range (type-11 sections only), and
                // finally type 35 items.
                val menuItems = JsonFieldReader.asArrayOrNull(item.get("menu_setting"))
                    ?.mapNotNull { JsonFieldReader.toJsonObjectOrNull(it) }
                    .orEmpty()
                    .let {
                        if (type == TYPE_ACCOUNT_SECTION) it.filter { menu -> JsonFieldReader.readInt(menu, "type") != 13 }
                        else it
                    }
                    .filter { JsonFieldReader.readInt(it, "visible") == FLAG_ON }
                    .filter { isMenuItemVisible(type, it, accountBoundAlipay, refreshFollowInfo, canSwitchFollowStore) }
                    .filter { JsonFieldReader.readInt(it, "type") !in EXCLUDED_TYPES }
                    .mapNotNull { menuItem ->
                        val badge = if (type == TYPE_ORDER_SECTION) {
                            // Order sections always pass a non-null badge, possibly "", so
                            // buildMenuItem never falls back to the badge fields in the JSON.
                            buildBadgeText(badgeData, JsonFieldReader.readInt(menuItem, "type")).orEmpty()
                        } else {
                            // Other sections pass null, so each item's badge comes from its own
                            // JSON fields.
                            null
                        }
                        buildMenuItem(menuItem, liveId, domainUrl, generalizeUserId, badge)
                    }
                // A section whose items are all filtered out yields null, so no empty heading is
                // shown.
                menuItems.takeIf { it.isNotEmpty() }?.let {
                    MineMenuSectionUiModel("section_$type", title, layout, it)
                }
            }
        }
        if (section == null) return null
        /**
         * Priority 0 places customer-service sections ahead of other sections that share the same
         * index.
         */
        val priorityLevel = if (type == TYPE_CUSTOMER_SERVICE) {
            TYPE_NONE
        } else {
            1
        }
        return IndexedSection(
            order = orderIndex,
            priority = priorityLevel,
            sourceIndex = sourcePosition,
            model = section
        )
    }

    // Accepts either a JSON object or a string holding JSON object text.
    fun JsonElement?.toMineJsonObjectOrNull(): JsonObject? {
        // A JSON object is returned directly. A primitive is read as a string and parsed, and any
        // failure along the way gives null instead of throwing.
        return JsonFieldReader.toJsonObjectOrNull(this) ?: this?.takeIf {
            it.isJsonPrimitive
        }?.let {
            runCatching { it.asString }.getOrNull()
        }?.let { nestedJson ->
            runCatching {
                JsonFieldReader.toJsonObjectOrNull(JsonParser.parseString(nestedJson))
            }.getOrNull()
        }
    }

    /**
     * Only order types -4, -5 and -6 carry counts; every other type and a null badgeData give
     * null.
     */
    fun buildBadgeText(badgeData: MineOrderBadgeBean?, type: Int?): String? {
        val count = when (type) {
            -4 -> badgeData?.deliveryOrder
            -5 -> badgeData?.waitingOrder
            -6 -> badgeData?.unpaidOrder
            else -> null
        } ?: return null
        // For example, 0 or a negative count gives null, 99 gives "99", and 100 gives "99+"
        // because the cap is 99.
        return when {
            count <= 0 -> null
            count > TYPE_BADGE_CAP -> "99+"
            else -> count.toString()
        }
    }

    /**
     * The rules: platform mode plus store holder allows -10, -9, -8 and 77; platform mode alone
     * allows only 77; store holder alone allows -10, -9 and -8; neither allows nothing, which
     * leaves the base grid empty.
     */
    fun shouldShowMenuType(type: Int?, isPlatformMode: Boolean, isStoreHolder: Boolean): Boolean {
        if (type == null) {
            return false
        }
        if (isPlatformMode && isStoreHolder) {
            return setOf(MEMBER_LEVEL_HIGH, MEMBER_LEVEL_MID, MEMBER_LEVEL_LOW, TYPE_MEMBER_PROMO).contains(type)
        }
        if (isPlatformMode) {
            return type == TYPE_MEMBER_PROMO
        }
        if (isStoreHolder) {
            return setOf(MEMBER_LEVEL_HIGH, MEMBER_LEVEL_MID, MEMBER_LEVEL_LOW).contains(type)
        }
        return false
    }

    /**
     * Restrictions apply only inside type-11 sections. A null flag counts as visible, so an item
     * is hidden only when its matching flag is explicitly false.
     */
    fun isMenuItemVisible(
        sectionType: Int,
        item: JsonObject,
        accountBoundAlipay: Boolean?,
        refreshFollowInfo: Boolean?,
        canSwitchFollowStore: Boolean?
    ): Boolean {
        if (sectionType != TYPE_RANGE_LIMITED_SECTION) {
            return true
        }
        // A missing or zero visible_range means the item is shown to everyone.
        if ((JsonFieldReader.readInt(item, "visible_range") ?: 0) == 0) {
            return true
        }
        return when (JsonFieldReader.readInt(item, "type")) {
            TYPE_ACCOUNT_BOUND -> accountBoundAlipay != false
            TYPE_ACCOUNT_SEC -> refreshFollowInfo != false
            TYPE_STORE_HOLDER -> canSwitchFollowStore != false
            else -> true
        }
    }

    /**
     * Needs an integer type and a non-blank trimmed title, and "title" is read before "name".
     * Items whose destination is null are dropped. A non-null badgeText overrides the JSON badge
     * fields, which are used otherwise.
     */
    fun buildMenuItem(
        item: JsonObject,
        liveId: String,
        domainUrl: String,
        generalizeUserId: String = "",
        badgeText: String? = null
    ): MineMenuItemUiModel? {
        val type = JsonFieldReader.readInt(item, "type") ?: return null
        val title = JsonFieldReader.readString(item, "title", "name").orEmpty().trim()
        if (title.isEmpty()) {
            return null
        }
        val destination = MineMenuRegistry.buildDestination(
            type,
            liveId,
            domainUrl,
            JsonFieldReader.readString(item, "url", "link"),
            generalizeUserId
        ) ?: return null
        val id = "menu_$type"
        val primaryIcon = MineMenuRegistry.getIconResId(type)
        val secondaryIcon = MineMenuRegistry.getLineTopIconResId(type)
        val badge = badgeText ?: JsonFieldReader.readString(item, "badge", "badgeText", "cornerBadgeText") ?: ""
        return MineMenuItemUiModel(id, type, title, primaryIcon, secondaryIcon, badge, destination)
    }

    /**
     * A missing city_list and non-object city entries are skipped, and missing text fields become
     * empty strings.
     */
    fun parseCities(item: JsonObject): List<MineAfterSaleCityUiModel> {
        return JsonFieldReader.asArrayOrNull(item.get("city_list"))
            ?.mapNotNull { JsonFieldReader.toJsonObjectOrNull(it) }
            ?.map { city ->
                MineAfterSaleCityUiModel(
                    JsonFieldReader.readString(city, "city_name").orEmpty(),
                    JsonFieldReader.readString(city, "province_name").orEmpty(),
                    JsonFieldReader.readString(city, "district_name").orEmpty(),
                    parseStringList(city.get("phone_list")),
                    JsonFieldReader.readString(city, "work_time").orEmpty()
                )
            }
            ?: emptyList()
    }

    /**
     * Only primitive elements are kept, so numbers become their string form and nested arrays or
     * objects are dropped.
     */
    fun parseStringList(element: JsonElement?): List<String> {
        return JsonFieldReader.asArrayOrNull(element)
            ?.mapNotNull { it.takeIf { value -> value.isJsonPrimitive }?.asString }
            ?: emptyList()
    }

    /**
     * Builds an editable, visible type-99 item with an empty title. Passed directly to
     * buildMenuItem, it yields null because the title is empty.
     */
    fun createDefaultMenuItemJson(): JsonObject {
        val item = JsonObject()
        item.addProperty("edittable", true)
        item.addProperty("visible", 1)
        item.addProperty("title", "")
        item.addProperty("type", 99)
        return item
    }

    /**
     * Without a matching entry the list is empty, which turns showCoupon off. Non-object elements
     * make asJsonObject throw, and the exception reaches the caller's runCatching.
     */
    fun readChildStringList(jsonArray: JsonArray, targetType: Int): List<String> {
        val item = jsonArray.firstOrNull {
            JsonFieldReader.readInt(it.asJsonObject, "type") == targetType
        }?.asJsonObject ?: return emptyList()
        // A missing child node means every coupon type is shown
        val child = item.get("childNode") ?: return listOf("0", "1", "2", "3")
        // An explicit JSON null childNode is treated the same as a missing one.
        if (child.isJsonNull) return listOf("0", "1", "2", "3")
        // A childNode that is not an object, or has no "value" array, gives an empty list.
        val childObject = JsonFieldReader.toJsonObjectOrNull(child)
            ?: return emptyList()
        val value = childObject.get("value")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: return emptyList()
        return value.mapNotNull { if (it.isJsonPrimitive) it.asString else null }
    }

    /**
     * Uses the first entry of the given type, reading "name" before "title". A missing entry or a
     * blank name returns the fallback.
     */
    fun readSectionName(jsonArray: JsonArray, targetType: Int, fallback: String): String {
        return jsonArray.firstOrNull {
            JsonFieldReader.readInt(it.asJsonObject, "type") == targetType
        }?.asJsonObject
            ?.let { JsonFieldReader.readString(it, "name", "title") }
            ?.ifBlank {
                null
            } ?: fallback
    }

    /**
     * For example, {type:70, visible:0} gives false, and a missing type-70 entry gives the
     * default, false. A missing type -1 entry with defaultVisible true gives true.
     */
    fun isSectionVisible(
        jsonArray: JsonArray,
        targetType: Int,
        defaultVisible: Boolean = false
    ): Boolean {
        val item = jsonArray.firstOrNull {
            JsonFieldReader.readInt(it.asJsonObject, "type") == targetType
        }?.asJsonObject
        return item?.let { JsonFieldReader.readInt(it, "visible") == FLAG_ON } ?: defaultVisible
    }

    /**
     * The agent text joins name and id with a space and skips blanks, so name "A" with an empty id
     * gives "A". The whole model is null when none of the three parts would show; storeAddress
     * alone never makes it visible.
     */
    fun buildFollowInfo(
        config: MenuConfig,
        followInfo: FollowInfoBean?
    ): MineHealthFollowInfoUiModel? {
        val data = followInfo ?: return null
        val agentName = listOf(data.agentName ?: "", data.agentId ?: "")
            .filter { it.isNotBlank() }
            .joinToString(" ")
        val storeName = data.followStoreName ?: ""
        val agentPhone = data.followPhone ?: ""
        val model = MineHealthFollowInfoUiModel(
            showAgentInfo = config.showAgentInformation && agentName.isNotBlank(),
            agentInfo = agentName,
            showAgentPhone = config.showAgentPhone && agentPhone.isNotBlank(),
            agentPhone = agentPhone,
            showStoreInfo = config.showStoreInfo && storeName.isNotBlank(),
            storeName = storeName,
            storeAddress = data.storeAddress ?: ""
        )
        if (!model.showAgentInfo && !model.showAgentPhone && !model.showStoreInfo) {
            return null
        }
        return model
    }

    /**
     * With showBindStore on and followInfo null, the card still appears with no binding and empty
     * store fields. Each store field prefers storeInfo and falls back to the follow-level value.
     */
    fun buildStoreBindCard(
        config: MenuConfig,
        followInfo: FollowInfoBean?
    ): MineStoreBindCardUiModel? {
        if (!config.showBindStore) {
            return null
        }
        return MineStoreBindCardUiModel(
            hasFollowBinding = !followInfo?.followId.isNullOrBlank() && followInfo?.followId != "0",
            storeInfo = MineStoreInfoUiModel(
                title = followInfo?.storeInfo?.title.orEmpty().ifBlank { followInfo?.followStoreName.orEmpty() },
                address = followInfo?.storeInfo?.address.orEmpty().ifBlank { followInfo?.storeAddress.orEmpty() },
                telephone = followInfo?.storeInfo?.telephone.orEmpty().ifBlank { followInfo?.followPhone.orEmpty() }
            )
        )
    }

    /**
     * Combines the member overview with the ordered level list to produce titles, destinations and
     * upgrade tips.
     */
    fun buildMember(
        overviewJson: JsonElement?,
        levelsJson: JsonElement?,
        urls: MineUrlBuilder,
        expandedByDefault: Boolean
    ): MineMemberUiModel {
        val overview = JsonFieldReader.toJsonObjectOrNull(overviewJson)
        // Only an explicit boolean true marks membership. Non-members get empty title and
        // subtitle.
        val isMember = JsonFieldReader.readBoolean(overview, "isMember") == true
        val memberTitle = if (isMember) {
            JsonFieldReader.readString(overview, "title", "levelName", "memberName").orEmpty().ifBlank { "" }
        } else {
            ""
        }
        val memberSubTitle = if (isMember) {
            JsonFieldReader.readString(overview, "subTitle", "description").orEmpty().ifBlank { "" }
        } else {
            ""
        }
        val basicId = JsonFieldReader.readString(overview, "basicId", "")
        val levels = (JsonFieldReader.asArrayOrNull(levelsJson) ?: JsonArray())
            .mapNotNull { JsonFieldReader.toJsonObjectOrNull(it) }
        // The index is -1 when no level matches. Then current is null and next is levels[0], so a
        // user with no matching level is shown the first tier as the next goal.
        val currentIndex = levels.indexOfFirst { item -> JsonFieldReader.readString(item, "") == basicId }
        val tips = buildMemberTips(
            current = levels.getOrNull(currentIndex),
            next = levels.getOrNull(currentIndex + 1),
            currentBasicId = basicId
        )
        return MineMemberUiModel(
            isMember = isMember,
            title = memberTitle,
            subTitle = memberSubTitle,
            expirationTime = JsonFieldReader.readString(overview, "expirationTime").orEmpty(),
            createTime = JsonFieldReader.readString(overview, "createTime").orEmpty(),
            levelTips = tips,
            expanded = expandedByDefault,
            centerDestination = urls.memberCenterDestination(),
            privilegeDestination = urls.memberPrivilegeDestination(basicId),
            privilegeName = JsonFieldReader.readString(overview, "exclusiveName").orEmpty().ifBlank { null },
            privilegeStyle = JsonFieldReader.readString(overview, "exclusiveStyle").orEmpty().ifBlank { null }
        )
    }

    fun buildMemberTips(
        current: JsonObject?,
        next: JsonObject?,
        currentBasicId: String?
    ): List<String> {
        // Both null gives no tips. A current level with no next level gives the fixed top-level
        // message. Only a next level, with or without a current one, goes on to the calculations.
        if (current == null && next == null) return emptyList()
        if (current != null && next == null) return listOf("您已达到最高等级")
        if (next == null) return emptyList()
        // The display flag comes from a nested object of the next level, which may be stored as
        // JSON text. Only 0 suppresses tips, and a missing flag lets them through.
        val conditionDisplayed = JsonFieldReader.readInt(next.get("").toMineJsonObjectOrNull(), "isObtainMemberConditionDisplayed")
        if (conditionDisplayed == 0) return emptyList()
        // Both durations are read as seconds and compared in rounded minutes.
        val currentMinutes = secondsToMinutes(current?.let { JsonFieldReader.readInt(it, "completeTimes") })
        val nextMinutes = secondsToMinutes(JsonFieldReader.readInt(next, "viewingDuration"))
        val effectRule = if (currentBasicId != null &&
            current?.let { JsonFieldReader.readString(it, "") } == currentBasicId
        ) {
            JsonFieldReader.readInt(next, "orderEffectRule") == FLAG_ON
        } else {
            JsonFieldReader.readInt(current, "orderEffectRule") == FLAG_ON
        }
        // Each delta is the next level's requirement minus the current level's progress, and a
        // null current counts as 0. Income is divided by 100 before formatting: 1500 - 500 = 1000
        // gives formatMoney(10.0), which is "10".
        val incomeDelta = (JsonFieldReader.readInt(next, "monetary") ?: 0) - (JsonFieldReader.readInt(current, "completeMonetary") ?: 0)
        val orderDelta = (JsonFieldReader.readInt(next, "numberOfOrders") ?: 0) - (JsonFieldReader.readInt(current, "completeNumberOfOrders") ?: 0)
        val incomeText = if (incomeDelta > 0) "${formatMoney(incomeDelta / 100.0)}" else ""
        val orderText = if (orderDelta > 0) "$orderDelta" else ""
        val conditionCompleted = incomeText.isNotBlank() || orderText.isNotBlank()
        val hasAllConditions = incomeText.isNotBlank() && orderText.isNotBlank()
        // The watch text appears only when more minutes are needed. Its closing phrase is added
        // only when no income or order requirement remains.
        val watchText = if (nextMinutes > currentMinutes) {
            "观看行为：再观看直播 ${nextMinutes - currentMinutes}${if (conditionCompleted) "" else "即可升到下一等级"}"
        } else {
            ""
        }
        val orderRuleText = if (conditionCompleted) {
            if (hasAllConditions) {
                "$incomeText${if (effectRule) "" else ""}$orderText"
            } else {
                "${incomeText.ifBlank { orderText }}${if (watchText.isBlank()) "" else ""}"
            }
        } else {
            ""
        }
        // Blank texts are dropped, so the list holds at most two tips in watch-then-order order.
        return listOf(watchText, orderRuleText).filter { it.isNotBlank() }
    }

    fun createCodeEntry(
        id: String,
        title: String,
        iconName: String,
        destination: MineDestination
    ): MineCodeEntryUiModel {
        return MineCodeEntryUiModel(
            id = id,
            title = title,
            iconName = iconName,
            destination = destination
        )
    }

    fun createQuickEntry(
        id: String,
        title: String,
        iconName: String,
        destination: MineDestination,
        badgeText: String? = null
    ): MineQuickEntryUiModel {
        return MineQuickEntryUiModel(
            id = id,
            title = title,
            iconName = iconName,
            badgeText = badgeText,
            destination = destination
        )
    }

    /**
     * A null input counts as 0 seconds. kotlin.math.round breaks ties toward even, so 90 s gives 2
     * while 150 s also gives 2.
     */
    fun secondsToMinutes(seconds: Int?): Int {
        val minutes = (seconds ?: 0) / 60f
        return kotlin.math.round(minutes).toInt()
    }

    /**
     * Whole values print without decimals, for example 10.0 gives "10". Other values go through
     * String.format with the given pattern.
     */
    fun formatMoney(value: Double): String {
        return if (value % 1.0 == 0.0) {
            value.toInt().toString()
        } else {
            String.format("", value)
        }
    }

    const val TYPE_USER_INFO = 1
    /**
     * Type 2 controls both whether the member block is visible and whether it starts expanded.
     */
    const val TYPE_EXPAND_CONTROL = 2
    /**
     * Type-12 entries become sections only when showGeneralize is true.
     */
    const val TYPE_GENERALIZE_ENTRY = 12

    /**
     * Supplies the id, nickname and avatar when the user JSON lacks those fields or leaves them
     * blank.
     */
    data class FallbackUser(
        val id: String,
        val nickname: String,
        val avatarUrl: String
    )

    /**
     * The defaults here are exactly what parseMenuConfig returns for null, blank or unparseable
     * input.
     */
    data class MenuConfig(
        val showAvatar: Boolean = true,
        val showNickname: Boolean = true,
        val showUserId: Boolean = true,
        val showPersonCenter: Boolean = true,
        val showChangeAccount: Boolean = false,
        val showBought: Boolean = true,
        val showMember: Boolean = true,
        val showCoupon: Boolean = true,
        val showPoints: Boolean = true,
        val showAccount: Boolean = true,
        val showBankCard: Boolean = false,
        val showDeliveryCode: Boolean = false,
        val showCouponCode: Boolean = false,
        val showAgentInformation: Boolean = false,
        val showAgentPhone: Boolean = false,
        val showBindStore: Boolean = false,
        val showStoreInfo: Boolean = false,
        val memberExpandedByDefault: Boolean = false,
        val headerCustomerCodeTitle: String = "",
        val couponTitle: String = "",
        val deliveryCodeTitle: String = "",
        val couponCodeTitle: String = "",
        val showCouponTitle: Boolean = false,
        val couponShowTypes: List<String> = emptyList()
    )
}

/**
 * Compares by order alone. Arguments that are null or not IndexedSection make the cast throw.
 */
class PrimaryKeyComparator<T> : Comparator<T> {

    override fun compare(leftItem: T?, rightItem: T?) = compareValues(
        (leftItem as MinePageBuilder.IndexedSection).order,
        (rightItem as MinePageBuilder.IndexedSection).order
    )

}

/**
 * Falls back to priority only when the wrapped comparator reports a tie.
 */
class SecondaryKeyComparator<T>(private val previous: Comparator<T>) : Comparator<T> {

    override fun compare(leftItem: T?, rightItem: T?) = previous.compare(leftItem, rightItem).takeIf { it != 0 }
        ?: compareValues(
            (leftItem as MinePageBuilder.IndexedSection).priority,
            (rightItem as MinePageBuilder.IndexedSection).priority
        )
}

/**
 * Wrapped as TertiaryKeyComparator(SecondaryKeyComparator(PrimaryKeyComparator())), this gives the
 * same order, priority and sourceIndex ordering that buildPageSections builds with compareBy.
 */
class TertiaryKeyComparator<T>(private val previous: Comparator<T>) : Comparator<T> {

    override fun compare(leftItem: T?, rightItem: T?) = previous.compare(leftItem, rightItem).takeIf { it != 0 }
        ?: compareValues(
            (leftItem as MinePageBuilder.IndexedSection).sourceIndex,
            (rightItem as MinePageBuilder.IndexedSection).sourceIndex
        )
}
