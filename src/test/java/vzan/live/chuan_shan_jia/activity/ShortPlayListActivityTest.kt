/*
 * Runs ShortPlayCollectionListActivity against a loopback server. The server answers the favorites
 * page with two dramas and the favorite-id list with only drama 12. The test waits for the list to
 * show both dramas and checks that the first request asked for page 1. It then clicks the first
 * row and checks the details screen that opens. Last, it refreshes PangolinCollectionUtils and
 * expects drama 11, which the id list lacks, to leave the list.
 */
package vzan.live.chuan_shan_jia.activity

import androidx.recyclerview.widget.RecyclerView
import com.norvovia.idleUntil
import com.norvovia.loopbackServer
import com.norvovia.utils.route
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vzan.live.chuan_shan_jia.utils.PangolinCollectionUtils

@RunWith(RobolectricTestRunner::class)
class ShortPlayListActivityTest {

    private val server = loopbackServer().apply {
        route(
            "/shortplay/userFavoritesPage" to
                """{"isok":true,"data":{"total":2,"list":[{"dramaId":"11","dramaTitle":"First","episode":3},{"dramaId":"12","dramaTitle":"Second"}]}}""",
            "/shortplay/getFavoriteDramaIdsByUid" to """{"isok":true,"data":[12]}""",
        )
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun theCollectionLoadsItsFirstPageAndADramaOpensAtItsEpisode() {
        val activity = Robolectric.buildActivity(ShortPlayCollectionListActivity::class.java).setup().get()
        // The RecyclerView is taken to be the first child of the activity's content view.
        val list = activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView

        idleUntil { list.adapter!!.itemCount == 2 }
        // takeRequest gives the earliest request the server recorded, and that request must ask
        // for page 1.
        val request = server.takeRequest()
        assertEquals("1", request.requestUrl!!.queryParameter("page"))

        // Until it is measured and laid out, the list has no view holders. A 1080×1920 layout
        // creates the holder at position 0 so that it can be clicked.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(ShortPlayDetailsActivity::class.java.name, details.component?.className)
        // The dramaId arrives as the string "11" in the JSON and reaches the details screen as a
        // Long extra. Episode 3 is passed as the dramaIndex extra.
        assertEquals(11L, details.getLongExtra("dramaId", 0))
        assertEquals(3, details.getIntExtra("dramaIndex", 0))

        // A drama taken out of the collection elsewhere leaves the list.
        runBlocking { PangolinCollectionUtils.refresh() }
        // After the refresh the id list still holds only 12, so the item count falls from 2 to 1.
        idleUntil { list.adapter!!.itemCount == 1 }
    }
}
