/*
 * Gson type token for a nullable list of nullable LiveItemBean.
 */
package com.norvovia.utils

import com.google.gson.reflect.TypeToken
import com.vellevik.lib_base.bean.LiveItemBean
import java.util.ArrayList

private class LiveItemListTypeToken : TypeToken<ArrayList<LiveItemBean?>?>()
