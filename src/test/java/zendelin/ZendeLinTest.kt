/*
 * Checks ZendeLin.fromJson and AppNorvoViaConfig: defaults for null and malformed input, a clamped
 * percentage, and the P2P config nested as a string.
 */
package zendelin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZendeLinTest {

    @Test
    fun fromJsonKeepsDefaultsForNullsAndParsesTheEmbeddedP2PConfig() {
        val config = ZendeLin.fromJson(
            """{"topicId":"42","env":null,"appenders":["ConsoleAppender"],
               "appNorvoViaConfigJsonString":"{\"randomHttpPercent\":150,\"xlabels\":null,\"maxIncommingPeerCount\":4}"}"""
        )
        assertEquals("42", config.topicId)
        // A null env keeps the default "dev".
        assertEquals("dev", config.env)
        assertEquals(listOf(ZendeLin.APPENDER_CONSOLE), config.appenders)
        val p2p = config.GetAppNorvoViaConfig()
        // 150 comes back as 100, and a null xlabels gives an empty list.
        assertEquals(100, p2p.randomHttpPercent)
        assertEquals(4, p2p.maxIncommingPeerCount)
        assertTrue(p2p.xlabels.isEmpty())
    }

    @Test
    fun malformedInputGivesDefaults() {
        val config = ZendeLin.fromJson("{not json")
        // Input that does not parse gives the default appenders, console and ES, and a P2P config
        // whose randomHttpPercent is 75.
        assertEquals(listOf(ZendeLin.APPENDER_CONSOLE, ZendeLin.APPENDER_ES), config.appenders)
        // FromJsonString returns false when its text does not parse.
        assertFalse(AppNorvoViaConfig().FromJsonString("[1,"))
        assertEquals(75, config.GetAppNorvoViaConfig().randomHttpPercent)
    }
}
