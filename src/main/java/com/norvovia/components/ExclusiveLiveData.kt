package com.norvovia.components

import com.norvovia.bean.TempJsonBean
import com.norvovia.viewmodel.loadExclusiveLiveData
import java.util.concurrent.CancellationException

/**
 * The role type the exclusive-live request sends: the user's role id in the room as a number, 0
 * when it has none.
 */
fun toRoleType(roleId: String?): Int = roleId?.toIntOrNull() ?: 0

/**
 * Fills, in place, the topics of the exclusive-live components (type "46") of templates. In the
 * same context as before (room, template, agent and role) a component keeps the topics it had in
 * previous; otherwise they are requested for the followed agent. A failed request goes to onError
 * and leaves that component as it is; onDone runs once all are handled.
 */
suspend fun fetchExclusiveLiveData(
    templates: MutableList<TempJsonBean>,
    zbid: String,
    agentId: String?,
    roleType: Int,
    previous: List<TempJsonBean>,
    sameContext: Boolean,
    onError: (Exception) -> Unit,
    onDone: () -> Unit,
) {
    for (index in templates.indices) {
        val component = templates[index]
        if (component.type != "46") continue
        val kept = previous.firstOrNull { it.id == component.id }?.data?.topicList
        if (sameContext && kept != null) {
            templates[index] = component.copy(data = component.data?.copy(topicList = kept))
            continue
        }
        if (agentId.isNullOrBlank()) continue
        try {
            val topics = loadExclusiveLiveData(
                hashMapOf("agentId" to agentId, "zbId" to zbid, "roleType" to roleType.toString())
            )
            templates[index] = component.copy(data = component.data?.copy(topicList = topics))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onError(e)
        }
    }
    onDone()
}
