/*
 * Turns two different server answers into one card model, so the popup needs no check of the
 * source.
 */
package com.norvovia.bean

/**
 * Builds the customer-service card from the room's private-domain setting, or from the card of the
 * agent the user follows.
 */
object MineCustomerServiceCardMapper {

    fun fromPrivateDomain(bean: PrivateDomainTrafficSettingBean): MineCustomerServiceCardUiModel {
        val agent = bean.agentCardDetail
        // Agent-card fields win whenever they are non-null. For example, with agentPhone null and
        // phone set, phone is used. Only when both are null does consultantPhone apply, and a
        // missing text becomes "".
        return MineCustomerServiceCardUiModel(
            title = bean.title.orEmpty(),
            description = bean.desc.orEmpty(),
            name = agent?.agentName ?: bean.consultantName.orEmpty(),
            phone = agent?.agentPhone ?: agent?.phone ?: bean.consultantPhone.orEmpty(),
            qrCodeUrl = bean.qrCodeUrl.orEmpty(),
        )
    }

    /**
     * There are no fallbacks here; each missing field simply becomes "".
     */
    fun fromAgentCard(bean: AgentCardResponseBean): MineCustomerServiceCardUiModel =
        MineCustomerServiceCardUiModel(
            title = bean.title.orEmpty(),
            description = bean.desc.orEmpty(),
            name = bean.agentName.orEmpty(),
            phone = bean.agentPhone.orEmpty(),
            qrCodeUrl = bean.qrCodeUrl.orEmpty(),
        )
}
