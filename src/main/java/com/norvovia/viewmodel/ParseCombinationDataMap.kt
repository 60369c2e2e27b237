/*
 * Maps each combination component id to its parsed cards from the raw template JSON array.
 * parseCombinationDataMap hands each top-level object to collectCombinationData, which records
 * type 49 components and recurses through the inner lists of type 53 containers, writing
 * everything into one shared map.
 */
package com.norvovia.viewmodel

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.norvovia.bean.CombinationCardBean

internal fun parseCombinationDataMap(rawTempJson: String): Map<String, List<CombinationCardBean>> {
    val dataMap = mutableMapOf<String, List<CombinationCardBean>>()

    // The root must be a JSON array; any other input makes asJsonArray throw, and elements that
    // are not objects are skipped.
    val jsonArray = JsonParser.parseString(rawTempJson).asJsonArray
    for (element in jsonArray) {
        if (element.isJsonObject) {
            collectCombinationData(dataMap, element.asJsonObject)
        }
    }
    return dataMap
}

private fun collectCombinationData(dataMap: MutableMap<String, List<CombinationCardBean>>, obj: JsonObject) {
    val type = obj.get("type")?.takeIf { !it.isJsonNull }?.asString
    val dataObj = obj.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: return

    if (type == "49") {
        // Falls back to an "Id" key; a component with neither is skipped.
        val id = obj.get("id")?.takeIf { !it.isJsonNull }?.asString
            ?: obj.get("Id")?.takeIf { !it.isJsonNull }?.asString
            ?: return

        val listElement = dataObj.get("list") ?: return
        val cards = try {
            Gson().fromJson<List<CombinationCardBean>>(
                listElement,
                object : TypeToken<List<CombinationCardBean>>() {}.type
            )!!
        } catch (e: Exception) {
            e.printStackTrace()
            // A list that fails to parse, or a JSON null list that trips the !!, is recorded as
            // empty rather than aborting the whole parse.
            emptyList()
        }
        // A later component with the same id overwrites the earlier entry.
        dataMap[id] = cards
    } else if (type == "53") {
        // Nested containers: collect the combination items inside each entry's own list.
        val list = dataObj.get("list")?.takeIf { it.isJsonArray }?.asJsonArray ?: return
        for (sub in list) {
            val subObj = sub.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            val nested = subObj.get("list")?.takeIf { it.isJsonArray }?.asJsonArray ?: continue
            for (nestedItem in nested) {
                if (nestedItem.isJsonObject) {
                    collectCombinationData(dataMap, nestedItem.asJsonObject)
                }
            }
        }
    }
}
