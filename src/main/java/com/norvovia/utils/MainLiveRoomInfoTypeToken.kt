/*
 * Gson type token for deserializing a nullable MainLiveRoomInfo value.
 */
package com.norvovia.utils

import com.google.gson.reflect.TypeToken
import com.norvovia.bean.MainLiveRoomInfo

private class MainLiveRoomInfoTypeToken : TypeToken<MainLiveRoomInfo?>()
