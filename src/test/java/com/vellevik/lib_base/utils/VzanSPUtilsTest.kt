/*
 * Checks two parts of VzanSPUtils under Robolectric: the login record that saveWZANLoginSuccess
 * stores and clearLoginMessage removes, and the custom-cookie list that addCustomCookies edits
 * from a JSON command. The login test first puts a room-info flow on AppContextHolder, because the
 * bean read back carries that room's domain. The cookie test sends its commands in sequence and
 * reads the list after each one, so every step depends on the state the step before it left
 * behind.
 */
package com.vellevik.lib_base.utils

import android.widget.TextView
import com.vellevik.lib_base.R
import com.vellevik.lib_base.base.AppContextHolder
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.bean.CustomCookiesBean
import com.vellevik.lib_base.bean.MainLiveRoomInfoImp
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VzanSPUtilsTest {

    @Test
    fun keepsTheLoginUntilItIsCleared() {
        AppContextHolder.mainLiveRoomInfo = MutableStateFlow(object : MainLiveRoomInfoImp {
            override fun shopSwitch() = null
            override fun bottomNavSetting() = null
            override fun domain() = "room.example"
        })
        // Before any save there is no login to read, so getCookieBean returns null rather than an
        // empty bean.
        assertNull(VzanSPUtils.getCookieBean())

        VzanSPUtils.saveWZANLoginSuccess(
            CookieBean(id = "7", nickname = "Ann", key = "k1", encryId = "e1", authorization = "Bearer t1", hasAccount = true)
        )

        assertTrue(VzanSPUtils.isLoggedIn())
        // The authorization was saved as "Bearer t1", yet getToken and bean.authorization both
        // give "t1", so the "Bearer " prefix does not survive the save and read.
        assertEquals("t1", VzanSPUtils.getToken())
        val bean = VzanSPUtils.getCookieBean()!!
        assertEquals("7", bean.id)
        assertEquals("Ann", bean.nickname)
        assertEquals("k1", bean.key)
        assertEquals("e1", bean.encryId)
        assertEquals("t1", bean.authorization)
        assertTrue(bean.hasAccount)
        assertEquals("room.example", bean.domainUrl)

        // The argument is null here; afterwards isLoggedIn and getCookieBean both report that no
        // login is stored.
        VzanSPUtils.clearLoginMessage(null)
        assertFalse(VzanSPUtils.isLoggedIn())
        assertNull(VzanSPUtils.getCookieBean())
    }

    @Test
    fun customCookiesAreAddedReplacedAndDeletedByKey() {
        VzanSPUtils.addCustomCookies("""{"type":"ADD","customCookies":[{"key":"a","value":"1"},{"key":"b","value":"2"}]}""")
        // The first command's type is "ADD" and this one's is "add", and both add, so the type is
        // matched without regard to case. Adding an existing key replaces its value in place: "a"
        // stays first, now with "3", and "b" keeps "2".
        VzanSPUtils.addCustomCookies("""{"type":"add","customCookies":[{"key":"a","value":"3"}]}""")
        assertEquals(listOf(CustomCookiesBean("a", "3"), CustomCookiesBean("b", "2")), VzanSPUtils.getCustomCookiesList())

        // Delete matches on key alone; the null value carried with it plays no part.
        VzanSPUtils.addCustomCookies("""{"type":"delete","customCookies":[{"key":"a","value":null}]}""")
        assertEquals(listOf(CustomCookiesBean("b", "2")), VzanSPUtils.getCustomCookiesList())
        // After a change, customCookiesFlow holds the same list that getCustomCookiesList reads.
        assertEquals(VzanSPUtils.getCustomCookiesList(), VzanSPUtils.customCookiesFlow.value)

        // A type other than add or delete leaves the list unchanged and shows an error toast.
        VzanSPUtils.addCustomCookies("""{"type":"put","customCookies":[{"key":"b","value":null}]}""")
        assertEquals(listOf(CustomCookiesBean("b", "2")), VzanSPUtils.getCustomCookiesList())
        // The toast is built on a custom view, so its text is read from that view's tv_msg
        // TextView, not from the toast's own text.
        val toast = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tv_msg)
        assertEquals("type类型错误，只能是add或delete", toast.text.toString())
    }
}
