/*
 * Gson type token that keeps ArrayList<LiveItemBean> so JSON lists deserialize with that element
 * type.
 */
package com.norvovia.utils

import com.google.gson.reflect.TypeToken
import com.vellevik.lib_base.bean.LiveItemBean

class SaveLiveItemTypeToken : TypeToken<ArrayList<LiveItemBean>>(){}
