/*
 * Tests JourneyNotificationModule through the stub host under Robolectric, calling its functions
 * by name with the argument lists JavaScript would send and then reading NotificationManager's
 * active notifications. JUnit makes a new instance for each test, so each test gets a fresh
 * module. The helpers play the system's part: postForeground posts what the location service
 * shows, dismiss cancels a notification and sends its delete intent, and waitRepostDelay advances
 * the main looper's clock so a delayed re-post can run. The tests pin down the fallback's id and
 * channel, the reuse of the foreground notification, the foreground-expected flag, what endJourney
 * clears, and which dismissals are re-posted.
 */
package expo.modules.journeynotification

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import expo.modules.kotlin.modules.AppContext
import expo.modules.journeynotification.example.JourneyExample
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class JourneyNotificationTest {
    private val context = RuntimeEnvironment.getApplication()
    private val nm = context.getSystemService(NotificationManager::class.java)!!
    private val module = JourneyNotificationModule().apply { appContext = AppContext(context) }.definition()
    /**
     * The fallback notification is expected under the absolute hash code of the task name
     * "journey", which the module must derive the same way.
     */
    private val fallbackId = abs("journey".hashCode())
    private val foregroundId = 7
    /**
     * This is the same "<packageName>:<taskName>" channel the example's foreground step uses.
     */
    private val foregroundChannel = "${context.packageName}:journey"
    private val openApp = PendingIntent.getActivity(context, 0, Intent("open"), PendingIntent.FLAG_IMMUTABLE)

    private fun call(function: String, vararg args: Any?) = module.call(function, args.toList())

    /**
     * The arguments go in the order task name, title, text, subtext, progress, and the defaults
     * give a subtext and a 40% bar.
     */
    private fun update(text: String, subText: String? = "Tehran", progress: Int = 40) =
        call("updateNotification", "journey", "Trip", text, subText, progress)

    /**
     * Returns null when no active notification has that id.
     */
    private fun showing(id: Int) = nm.activeNotifications.firstOrNull { it.id == id }?.notification

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** Posts the notification that the app's location service shows while it runs. */
    private fun postForeground() {
        val n = Notification.Builder(context, foregroundChannel).setContentTitle("Trip").setContentText("starting")
            .setContentIntent(openApp).build()
        n.flags = n.flags or Notification.FLAG_FOREGROUND_SERVICE
        nm.notify(foregroundId, n)
    }

    /** The user swipes the notification away: it goes, and its delete intent is sent. */
    private fun dismiss(id: Int) {
        // The delete intent is read before cancel, because cancel takes the notification out of
        // activeNotifications; the !! fails the test if nothing is showing.
        val deleteIntent = showing(id)!!.deleteIntent
        nm.cancel(id)
        deleteIntent.send()
        // The broadcast from the sent intent reaches the receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The re-post tests pass only if the module's re-post delay is no longer than these 1200 ms.
     */
    private fun waitRepostDelay() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))

    // ── registration, through the example's autolinking ──

    @Test
    fun configNamesTheModuleWithItsFunctions() {
        val definition = JourneyExample.createModule(context).definition()
        assertEquals("JourneyNotification", definition.name)
        // The function names must match exactly, so adding a function to the module means updating
        // this set.
        assertEquals(setOf("updateNotification", "setForegroundServiceExpected", "endJourney"), definition.functions.keys)
    }

    // ── updateNotification ──

    @Test
    fun updateWithNothingShowingPostsFallback() {
        assertEquals(true, update("12 km left"))
        val n = showing(fallbackId)!!
        assertEquals("roadsafar_journey_channel", n.channelId)
        assertEquals("Trip", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("12 km left", text(n))
        assertEquals("Tehran", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
        assertEquals(40, n.extras.getInt(Notification.EXTRA_PROGRESS))
        // The fallback gets no delete intent, so swiping it away does not bring it back.
        assertNull(n.deleteIntent)

        // An empty subtext is expected to leave the subtext unset, and progress 101, outside
        // 0–100, is expected to drop the bar so that the max reads 0.
        update("arrived", subText = "", progress = 101)
        val replaced = showing(fallbackId)!!
        assertNull(replaced.extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
        assertEquals(0, replaced.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
    }

    @Test
    fun updateReplacesForegroundNotificationAndCancelsFallback() {
        update("12 km left")
        // The foreground notification appears after the fallback, so the next update must move the
        // text onto id 7 and cancel the fallback.
        postForeground()
        assertEquals(true, update("10 km left"))
        val n = showing(foregroundId)!!
        assertEquals(foregroundChannel, n.channelId)
        assertEquals("10 km left", text(n))
        assertNotNull(n.deleteIntent)
        assertNull(showing(fallbackId))
    }

    @Test
    fun updateWhileForegroundServiceExpectedPostsNothing() {
        assertEquals(true, call("setForegroundServiceExpected", true))
        // While a foreground service is expected, the update returns false and posts no fallback.
        assertEquals(false, update("12 km left"))
        assertEquals(0, nm.activeNotifications.size)
    }

    // ── endJourney ──

    @Test
    fun endJourneyCancelsFallbackAndClearsFlags() {
        update("12 km left")
        call("setForegroundServiceExpected", true)
        assertEquals(true, call("endJourney", "journey"))
        assertNull(showing(fallbackId))
        // endJourney must also clear the foreground-expected flag, which is why the next update
        // posts the fallback again.
        assertFalse(JourneyNotificationBuilder.isJourneyActive(context))
        assertEquals(true, update("12 km left"))
        assertNotNull(showing(fallbackId))
    }

    // ── re-post on dismissal ──

    @Test
    fun dismissedNotificationIsRepostedAfterDelay() {
        postForeground()
        update("10 km left")
        dismiss(foregroundId)
        assertNull(showing(foregroundId))
        waitRepostDelay()
        val n = showing(foregroundId)!!
        assertEquals(foregroundChannel, n.channelId)
        assertEquals("Trip", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("10 km left", text(n))
        // The re-post must keep the foreground notification's content intent; PendingIntent
        // equality compares the underlying intent record.
        assertEquals(openApp, n.contentIntent)
        assertNotNull(n.deleteIntent)
    }

    @Test
    fun dismissalAfterEndJourneyIsNotReposted() {
        postForeground()
        update("10 km left")
        call("endJourney", "journey")
        dismiss(foregroundId)
        waitRepostDelay()
        // After endJourney, the delete receiver must not re-post.
        assertNull(showing(foregroundId))
    }

    @Test
    fun repostWithoutIdOrChannelIsDropped() {
        postForeground()
        update("10 km left")
        // All notifications are cleared first, so anything showing at the end could only come from
        // these broadcasts.
        nm.cancelAll()
        val repost = Intent(context, JourneyNotificationDeleteReceiver::class.java)
            .setAction(JourneyNotificationBuilder.REPOST_ACTION)
        // Each broadcast lacks one of the two extras, the id or the channel, and neither may post.
        context.sendBroadcast(Intent(repost).putExtra(JourneyNotificationBuilder.EXTRA_CHANNEL, foregroundChannel))
        context.sendBroadcast(Intent(repost).putExtra(JourneyNotificationBuilder.EXTRA_ID, foregroundId))
        // idle delivers both broadcasts, and waitRepostDelay then gives any delayed post its
        // chance to run.
        shadowOf(Looper.getMainLooper()).idle()
        waitRepostDelay()
        assertEquals(0, nm.activeNotifications.size)
    }
}
