/*
 * Subclass that captures the bean's generic type so Gson can deserialize JSON into it.
 */
package com.norvovia.ui.web

import com.google.gson.reflect.TypeToken
import com.norvovia.bean.JsGo2AgentCenterBean

class JsGo2AgentCenterBeanType : TypeToken<JsGo2AgentCenterBean>()
