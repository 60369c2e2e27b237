package com.norvovia.bean

/**
 * The card of an agent (agentCard/getByAgentUserId).
 */
data class AgentCardResponseBean @JvmOverloads constructor(
    val title: String? = null,
    val desc: String? = null,
    val agentName: String? = null,
    val agentPhone: String? = null,
    val qrCodeUrl: String? = null,
)
