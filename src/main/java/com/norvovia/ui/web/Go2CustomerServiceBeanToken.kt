package com.norvovia.ui.web

import com.google.gson.reflect.TypeToken
import com.vellevik.lib_base.bean.Go2CustomerServiceBean

/**
 * Gson type token for parsing a [Go2CustomerServiceBean].
 */
class Go2CustomerServiceBeanToken : TypeToken<Go2CustomerServiceBean>()
