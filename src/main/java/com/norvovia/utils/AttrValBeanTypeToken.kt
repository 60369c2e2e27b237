/*
 * Declares a Gson TypeToken subclass capturing the AttrValBean type.
 */
package com.norvovia.utils

import com.google.gson.reflect.TypeToken
import com.norvovia.bean.AttrValBean

class AttrValBeanTypeToken : TypeToken<AttrValBean>()
