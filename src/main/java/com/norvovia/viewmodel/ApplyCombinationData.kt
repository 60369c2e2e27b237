package com.norvovia.viewmodel

import com.vellevik.lib_base.utils.LogUtils
import com.norvovia.bean.CombinationCardBean
import com.norvovia.bean.DataBean
import com.norvovia.bean.TempJsonBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Rewrites each type "49" item of currentList in place and starts one coroutine per kept card in
 * this scope to load that card's items.
 */
internal fun CoroutineScope.applyCombinationData(
    currentList: MutableList<TempJsonBean>,
    combinationDataMap: Map<String, List<CombinationCardBean>>,
    existingCombinationMap: Map<String, List<CombinationCardBean>>,
    viewModel: NativeHomeViewModel,
    zbid: String,
) {
    val templateItems = currentList

    for (templateIndex in templateItems.indices) {
        val item = templateItems[templateIndex]
        if (item.type != "49") continue
        val cardList = combinationDataMap[item.id] ?: continue
        if (cardList.isEmpty()) continue
        // A missing data or showType counts as 1. Only showType 3 drops cards whose model is
        // "live".
        val combinationShowType = item.data?.showType ?: 1
        val filteredCards = if (combinationShowType == 3) {
            cardList.filter { it.model != "live" }
        } else {
            cardList
        }
        LogUtils.log("======templateItems===filteredCards==" + filteredCards.size)

        // Carry over already loaded topic and shop items from the previous cards at the same position.
        val existingCards = existingCombinationMap[item.id]
        filteredCards.forEachIndexed { index, card ->
            val existingCard = existingCards?.getOrNull(index)
            if (existingCard != null) {
                card.topicItems = existingCard.topicItems
                card.shopItems = existingCard.shopItems
            }
            launch {
                loadCombinationItem(card, viewModel, zbid, item, index)
            }
        }
        // If data is null, a new DataBean is created that holds only the list.
        templateItems[templateIndex] = item.copy(data = item.data?.copy(list = filteredCards) ?: DataBean(list = filteredCards))
    }
}

/**
 * Publishes one card of a combination component into the view model's state: the card replaces
 * the one at index in the data.list of the component with item's id, so the page shows the items
 * it carries.
 */
internal fun loadCombinationItem(
    card: CombinationCardBean,
    viewModel: NativeHomeViewModel,
    zbid: String,
    item: TempJsonBean,
    index: Int,
) {
    // A card for another room, or for a component no longer shown, is dropped.
    if (zbid != viewModel.getZbId()) return
    viewModel.reduce {
        copy(tempJsonList = tempJsonList.map { component ->
            val cards = component.data?.list
            if (component.id != item.id || cards == null || index !in cards.indices) {
                component
            } else {
                component.copy(data = component.data.copy(list = cards.toMutableList().also { it[index] = card }))
            }
        })
    }
}
