package expo.modules.journeynotification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.service.notification.StatusBarNotification

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import kotlin.math.abs

/**
 * Expo module that updates, flags and ends the live journey notification.
 */
class JourneyNotificationModule : Module() {

    companion object {
        private const val FALLBACK_CHANNEL_ID = "roadsafar_journey_channel"

        private fun fallbackNotifId(taskName: String): Int =
            abs(taskName.hashCode())
    }

    override fun definition() = ModuleDefinition {
        Name("JourneyNotification")

        // ── updateNotification ────────────────────────────────────────────────
        // Targeted text update on the CURRENT live notification (the
        // foreground service's notification if active, else a fallback
        // notification). Does not touch the foreground service itself.
        AsyncFunction("updateNotification") { taskName: String, title: String, text: String, subText: String?, progress: Int ->
            try {
                // Channels and channelId need API 26; older devices get false and nothing is
                // posted.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@AsyncFunction false
                val context = appContext.reactContext ?: return@AsyncFunction false
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                    ?: return@AsyncFunction false

                val activeNotifs: Array<StatusBarNotification> = nm.activeNotifications ?: emptyArray()

                // Find the live journey notification. Prefer the one whose
                // channelId ends with ":${taskName}" or equals taskName; fall
                // back to any foreground-service notification.
                val existing = activeNotifs.firstOrNull { sbn ->
                    val chanId = sbn.notification?.channelId
                    // The channel match is tried first, so a journey notification wins over any
                    // other foreground-service notification.
                    chanId != null && (chanId.endsWith(":$taskName") || chanId == taskName)
                } ?: activeNotifs.firstOrNull { sbn ->
                    (sbn.notification?.flags ?: 0) and Notification.FLAG_FOREGROUND_SERVICE != 0
                }

                val notifId: Int
                val channelId: String
                val contentIntent: PendingIntent?

                if (existing != null && existing.notification?.channelId != null) {
                    notifId = existing.id
                    channelId = existing.notification.channelId
                    contentIntent = existing.notification.contentIntent
                    // The live notification is not in this task's fallback
                    // slot: cancel a lingering fallback notification so it
                    // does not remain as a duplicate.
                    val fallbackId = fallbackNotifId(taskName)
                    // Skip the cancel when the live notification already uses the fallback id, or
                    // the update just made would be removed. The cancel runs only while some
                    // fallback-channel notification is showing.
                    if (notifId != fallbackId &&
                        activeNotifs.any { it.notification?.channelId == FALLBACK_CHANNEL_ID }) {
                        nm.cancel(fallbackId)
                    }
                } else {
                    // Don't post a fallback notification while the foreground
                    // service is expected to own the journey notification.
                    if (JourneyNotificationBuilder.isForegroundServiceExpected(context)) {
                        return@AsyncFunction false
                    }
                    notifId = fallbackNotifId(taskName)
                    channelId = FALLBACK_CHANNEL_ID
                    val channel = NotificationChannel(FALLBACK_CHANNEL_ID, "Live Journey Tracking", NotificationManager.IMPORTANCE_LOW).apply {
                        description = "Active trip tracking status and progress"
                        setShowBadge(false)
                    }
                    // Creating an existing channel again does not change its importance, so this
                    // is repeated on every fallback update.
                    nm.createNotificationChannel(channel)
                    contentIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                        ?.let { PendingIntent.getActivity(context, notifId, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) }
                }

                // Only notifications on another channel get a repost intent; the fallback gets
                // none.
                val repostIntent = if (channelId == FALLBACK_CHANNEL_ID) null
                    else JourneyNotificationBuilder.repostIntent(context, notifId, channelId, title, text, subText, progress, contentIntent)

                val updated = JourneyNotificationBuilder.build(
                    context, channelId, title, text, subText, progress,
                    contentIntent, repostIntent
                )
                // Posting with an id already showing replaces that notification in place.
                nm.notify(notifId, updated)
                // Mark the journey as active.
                JourneyNotificationBuilder.setJourneyActive(context, true)
                true
            } catch (_: Throwable) {
                false
            }
        }

        // ── setForegroundServiceExpected ──────────────────────────────────────
        // Records whether the foreground service is expected to be running.
        AsyncFunction("setForegroundServiceExpected") { expected: Boolean ->
            try {
                val context = appContext.reactContext ?: return@AsyncFunction false
                JourneyNotificationBuilder.setForegroundServiceExpected(context, expected)
                true
            } catch (_: Throwable) {
                false
            }
        }

        // ── endJourney ────────────────────────────────────────────────────────
        // Clears the journey and foreground-service flags and cancels this
        // task's fallback notification.
        AsyncFunction("endJourney") { taskName: String ->
            try {
                val context = appContext.reactContext ?: return@AsyncFunction false
                JourneyNotificationBuilder.setJourneyActive(context, false)
                JourneyNotificationBuilder.setForegroundServiceExpected(context, false)
                // A missing NotificationManager still leaves both flags cleared and returns true.
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                nm?.cancel(fallbackNotifId(taskName))
                true
            } catch (_: Throwable) {
                false
            }
        }
    }
}
