/*
 * Builds the FlutterPageSpec for each Flutter route the app opens. Every spec has source
 * "home_tab" and a map whose values are all strings, so booleans travel as "true" or "false". For
 * the order and goods routes, a caller's extra arguments are merged under the fixed keys.
 */
package com.norvovia.flutter.navigation

import com.norvovia.flutter.model.FlutterPageSpec

object FlutterPageSpecs {

    /**
     * With the defaults, "zbId" and "userId" are still sent, as empty strings, and "showBack" as
     * "true".
     */
    fun homePage(
        zbId: String = "",
        userId: String = "",
        showBack: Boolean = true,
    ): FlutterPageSpec {
        return FlutterPageSpec(
            route = "/home",
            source = "home_tab",
            arguments = mapOf(
                "source" to "home_tab",
                "zbId" to zbId,
                "userId" to userId,
                "showBack" to showBack.toString(),
            ),
        )
    }

    /**
     * This route is the one FlutterBootstrapContextFactory treats specially, putting the shop
     * switch id into the cookie; back is always hidden.
     */
    fun homePersonal(): FlutterPageSpec {
        return FlutterPageSpec(
            route = "/personal",
            source = "home_tab",
            arguments = mapOf(
                "source" to "home_tab",
                "showBack" to "false",
            ),
        )
    }

    /**
     * Same arguments as homePage; only the route differs.
     */
    fun homeSortList(
        zbId: String = "",
        userId: String = "",
        showBack: Boolean = true,
    ): FlutterPageSpec {
        return FlutterPageSpec(
            route = "/sortlist",
            source = "home_tab",
            arguments = mapOf(
                "source" to "home_tab",
                "zbId" to zbId,
                "userId" to userId,
                "showBack" to showBack.toString(),
            ),
        )
    }

    fun orderList(
        showBack: Boolean = true,
        arguments: Map<String, String> = emptyMap(),
        zbId: String = "",
        userId: String = "",
    ): FlutterPageSpec {
        // In map plus, the right side wins, so the fixed keys always override the caller's:
        // arguments with "zbId" to "9" and the default zbId give "zbId" as "". The id is sent
        // under both "zbId" and "zbid".
        return FlutterPageSpec(
            route = "/order",
            source = "home_tab",
            arguments = arguments + mapOf(
                "source" to "home_tab",
                "zbId" to zbId,
                "zbid" to zbId,
                "userId" to userId,
                "showBack" to showBack.toString(),
            ),
        )
    }

    /**
     * goodsId comes after a parameter with a default, so a caller who omits showBack has to pass
     * goodsId by name.
     */
    fun goodsDetails(
        showBack: Boolean = true,
        goodsId: String,
        arguments: Map<String, String> = emptyMap(),
        zbId: String = "",
        userId: String = "",
    ): FlutterPageSpec {
        // "goodsId" is among the fixed keys, so a value for it in arguments is always replaced by
        // the goodsId parameter.
        return FlutterPageSpec(
            route = "/goods-detail",
            source = "home_tab",
            arguments = arguments + mapOf(
                "source" to "home_tab",
                "goodsId" to goodsId,
                "zbId" to zbId,
                "zbid" to zbId,
                "userId" to userId,
                "showBack" to showBack.toString(),
            ),
        )
    }
}
