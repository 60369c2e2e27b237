package com.norvovia.bean

/**
 * An entry of a component's data.list: a card of a combination component (its model and the
 * topics or products loaded for it) or a tab of a container component, which holds its own list of
 * components.
 */
data class CombinationCardBean @JvmOverloads constructor(
    val model: String? = null,
    val title: String? = null,
    val list: List<TempJsonBean>? = null,
    var topicItems: List<TopicBean>? = null,
    var shopItems: List<ShopBean>? = null,
)
