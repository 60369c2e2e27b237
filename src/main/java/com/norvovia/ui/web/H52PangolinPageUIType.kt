/*
 * Subclass that captures the bean's generic type so Gson can deserialize JSON into it.
 */
package com.norvovia.ui.web

import com.google.gson.reflect.TypeToken
import com.norvovia.bean.H52PangolinPageUIBean

class H52PangolinPageUIType : TypeToken<H52PangolinPageUIBean>()
