/*
 * Resolves what a "focus us" or official-account action should do for a live room id and turns it
 * into either an H5 navigation or a popup state. resolveFocusUs fetches the private-domain
 * setting, lets PrivateDomainTrafficRouting pick a route, and may look up an agent card.
 * handleFocusUs runs that resolution and then acts on the result. Popups reach the UI only through
 * the shared state flow, which stays set until reset is called. The suspend steps re-check whether
 * the coroutine is still active after each network call and return null or a fallback once it has
 * been cancelled.
 */
package com.norvovia.controller

import android.app.Activity
import android.content.Context
import com.vellevik.lib_base.utils.LogUtils
import com.vellevik.lib_base.utils.ToastUtil
import com.vellevik.lib_base.utils.VzanSPUtils
import com.norvovia.api.HomeManager
import com.norvovia.api.MineManager
import com.norvovia.bean.MineCustomerServiceCardMapper
import com.norvovia.bean.MineCustomerServiceCardUiModel
import com.norvovia.bean.PrivateDomainTrafficSettingBean
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LiveRoomsSwitchUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive

object PrivateDomainTrafficController {

    private const val TAG = "PrivateDomainTraffic"

    /**
     * This is the single popup state shared by all callers of this object. Only handleFocusUs and
     * reset write to it.
     */
    private val mutableState: MutableStateFlow<PopupState2> = MutableStateFlow(PopupState2.None)
    val state: StateFlow<PopupState2> = mutableState.asStateFlow()

    /**
     * Puts the flow back to None, for example after a shown popup has been consumed.
     */
    fun reset() {
        mutableState.value = PopupState2.None
    }

    /**
     * Returns the setting bean on success. On a failed result or an exception it returns null and
     * shows a toast, falling back to "接口异常" when there is no message.
     */
    private suspend fun fetchPrivateDomainTrafficSetting(zbId: String): PrivateDomainTrafficSettingBean? {
        val params = hashMapOf(
            "relatedPage" to "store",
            "type" to "consult",
            "zbId" to zbId
        )

        return try {
            val result = HomeManager.postPrivateDomainTrafficDetail(params)
            // If the coroutine was cancelled while the request ran, this returns null quietly,
            // with no toast.
            if (!currentCoroutineContext().isActive) return null
            if (result.isSuccess) {
                result.dataBean
            } else {
                ToastUtil.showToast(result.msg ?: "接口异常")
                LogUtils.i(TAG, "postPrivateDomainTrafficDetail failed: code=${result.code}")
                null
            }
        } catch (e: Exception) {
            // Cancellation, or an exception thrown after the coroutine is no longer active, is
            // swallowed without a log or toast, and the method still returns null.
            if (currentCoroutineContext().isActive && e !is CancellationException) {
                LogUtils.i(TAG, "postPrivateDomainTrafficDetail exception: ${e.javaClass.simpleName}")
                ToastUtil.showToast(e.message ?: "接口异常")
            }
            null
        }
    }

    /**
     * This does not write to the state flow, so the caller has to act on the returned ShowPopup. A
     * blank id, a failed result or no QR result gives null.
     */
    suspend fun resolveOfficialAccount(zbId: String): ControllerAction? {
        if (zbId.isBlank()) return null
        if (!currentCoroutineContext().isActive) return null
        val params = hashMapOf(
            "zbid" to zbId,
            "askId" to "0",
            "indexType" to "8"
        )
        // Unlike the other requests here, this call has no try/catch, so its exceptions reach the
        // caller.
        val result = HomeManager.getInuseTemplate(params)
        if (!currentCoroutineContext().isActive) return null
        if (!result.isSuccess) return null
        return PrivateDomainTrafficRouting.buildQrCodeResult(result.dataBean)?.let {
            ControllerAction.ShowPopup(it)
        }
    }

    fun navigateToH5(context: Context, url: String) {
        // Only an Activity context can launch the H5 screen. Any other context is logged and
        // ignored.
        val activity = context as? Activity
        if (activity == null) {
            LogUtils.w(TAG, "navigateToH5: context is not Activity")
            return
        }
        IntentUtils.startH5TopicLiveActivity(activity, url)
    }

    fun withQueryParam(url: String?, arg: String, value: String): String =
        with(PrivateDomainTrafficRouting) { url.appendQueryParam(arg, value) }

    suspend fun handleFocusUs(
        context: Context,
        zbId: String? = null,
        sourceId: String? = null
    ) {
        // A non-blank explicit id wins. For example, an empty string falls back to the stored id
        // from LiveRoomsSwitchUtils.
        val actualZbId = zbId?.takeIf { it.isNotBlank() } ?: LiveRoomsSwitchUtils.getZBId()
        if (actualZbId.isNullOrBlank()) {
            LogUtils.w(TAG, "handleFocusUs: zbid is null, abort")
            return
        }
        val resolved = resolveFocusUs(actualZbId, sourceId)
        // Navigate opens the page right away, while ShowPopup only publishes the state for
        // observers to render.
        when (resolved) {
            is ControllerAction.Navigate -> {
                navigateToH5(context, resolved.url)
            }
            is ControllerAction.ShowPopup -> {
                mutableState.value = resolved.state
            }
            null -> Unit
        }
    }

    /**
     * sourceId is passed to the router as baseUrl, and type, which defaults to "7", is passed as
     * source.
     */
    suspend fun resolveFocusUs(
        zbId: String,
        sourceId: String? = null,
        type: String = "7"
    ): ControllerAction? {
        if (zbId.isBlank()) return null
        if (!currentCoroutineContext().isActive) return null
        val setting = fetchPrivateDomainTrafficSetting(zbId) ?: return null
        if (!currentCoroutineContext().isActive) return null
        val route = PrivateDomainTrafficRouting.resolveRoute(
            type = setting.qrCodeType,
            value = setting.qrCodeUrl,
            zbid = zbId,
            uid = VzanSPUtils.getUserId(),
            baseUrl = sourceId,
            source = type
        )
        val action = when (route) {
            is PrivateDomainTrafficRouting.RoutingResult.Navigate -> {
                ControllerAction.Navigate(route.url)
            }
            // The agent card route always yields a popup, because resolveAgentCard falls back to
            // the setting-based card.
            PrivateDomainTrafficRouting.RoutingResult.AgentCardRoute -> {
                val card = resolveAgentCard(zbId, setting)
                ControllerAction.ShowPopup(PopupState2.ShowAgentCard(card))
            }
            // When no route applies, the raw setting bean is shown as the generic private-domain
            // popup.
            PrivateDomainTrafficRouting.RoutingResult.NoRoute -> {
                ControllerAction.ShowPopup(PopupState2.ShowPrivateDomainTraffic(setting))
            }
            null -> null
        }
        // A cancellation during resolveAgentCard is only visible here, because that method returns
        // a card instead of throwing.
        if (!currentCoroutineContext().isActive) return null
        return action
    }

    /**
     * Never returns null. It starts from the card built from the setting and swaps in the agent's
     * card only if follow info and the agent lookup both succeed.
     */
    private suspend fun resolveAgentCard(zbId: String, bean: PrivateDomainTrafficSettingBean): MineCustomerServiceCardUiModel {
        val defaultCard = MineCustomerServiceCardMapper.fromPrivateDomain(bean)

        return try {
            val followResult = HomeManager.getFollowInfo(hashMapOf("zbId" to zbId))
            if (!currentCoroutineContext().isActive) return defaultCard
            if (!followResult.isSuccess) {
                LogUtils.w(TAG, "getFollowInfo failed: code=${followResult.code}")
                return defaultCard
            }

            val agentId = followResult.dataBean?.agentId?.trim().orEmpty()
            // The id is trimmed first, so " 0 " becomes "0" and counts as having no agent.
            if (agentId.isBlank() || agentId == "0") return defaultCard

            val agentCardResult = MineManager.getByAgentUserId(agentId, zbId)
            if (!currentCoroutineContext().isActive) return defaultCard
            if (agentCardResult.isSuccess) {
                agentCardResult.dataBean?.let { MineCustomerServiceCardMapper.fromAgentCard(it) } ?: defaultCard
            } else {
                LogUtils.w(TAG, "getByAgentUserId failed: code=${agentCardResult.code}")
                defaultCard
            }
        } catch (e: CancellationException) {
            defaultCard
        } catch (e: Exception) {
            if (currentCoroutineContext().isActive) {
                LogUtils.i(TAG, "resolveAgentCard exception: ${e.javaClass.simpleName}")
            }
            defaultCard
        }
    }
}
