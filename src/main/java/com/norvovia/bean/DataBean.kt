package com.norvovia.bean

/**
 * The data of one home template component. Which fields are set depends on the component type:
 * list holds the cards of a combination ("49") or the tabs of a container ("53"), topicList the
 * topics ("13"), shopList the products ("16"), modelDataList the points-mall goods ("51").
 */
data class DataBean @JvmOverloads constructor(
    val list: List<CombinationCardBean>? = null,
    val combinationList: List<CombinationCardBean>? = null,
    val showType: Int? = null,
    var topicShowRuleList: List<String>? = null,
    val topicList: List<TopicBean>? = null,
    val attach: String? = null,
    val title: String? = null,
    val itemIds: List<String>? = null,
    val modelDataList: List<PointsMallBean>? = null,
    val mallTitle: String? = null,
    val shopList: List<ShopBean>? = null,
    val source: Int? = null,
    val itemType: Int? = null,
    val categoryIds: CategoryIds? = null,
    val count: Int? = null,
    val isAgentShow: Int? = null,
    val showSet: ShowSet? = null,
    val bindRuleSet: BindRuleSet? = null,
) {
    data class CategoryIds(val firstCatId: String? = null, val secondCatId: String? = null)

    data class ShowSet(val showFrequency: String? = null)

    data class BindRuleSet(val forceBind: Int? = null)
}
