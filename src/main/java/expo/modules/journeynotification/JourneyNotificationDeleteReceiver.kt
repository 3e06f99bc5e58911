/*
 * Turns a dismissal of the journey notification into a delayed repost of the same notification.
 * The content comes back from the intent extras written by repostIntent, and the persisted active
 * flag read at post time decides whether to repost. The replacement gets a fresh repost intent as
 * its delete intent, so each dismissal re-arms the cycle until the flag is cleared.
 */
package expo.modules.journeynotification

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

/**
 * Listens for the journey notification being dismissed and, after a short
 * delay, posts an identical replacement while the journey is still active.
 */
class JourneyNotificationDeleteReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != JourneyNotificationBuilder.REPOST_ACTION) return

    val notifId = intent.getIntExtra(JourneyNotificationBuilder.EXTRA_ID, -1)
    val channelId = intent.getStringExtra(JourneyNotificationBuilder.EXTRA_CHANNEL)
    // A missing id reads as -1; without an id and a channel there is nothing to post under.
    if (notifId < 0 || channelId.isNullOrEmpty()) return

    val title = intent.getStringExtra(JourneyNotificationBuilder.EXTRA_TITLE) ?: ""
    val body = intent.getStringExtra(JourneyNotificationBuilder.EXTRA_BODY) ?: ""
    val subText = intent.getStringExtra(JourneyNotificationBuilder.EXTRA_SUBTEXT)
    // The -1 default falls outside 0..100, so build leaves out the progress bar.
    val progress = intent.getIntExtra(JourneyNotificationBuilder.EXTRA_PROGRESS, -1)
    @Suppress("DEPRECATION")
    val contentIntent = intent.getParcelableExtra<PendingIntent>(JourneyNotificationBuilder.EXTRA_CONTENT_INTENT)

    val appContext = context.applicationContext
    // goAsync keeps the broadcast alive after onReceive returns; finish sits outside the try so it
    // runs on every path.
    val pending = goAsync()
    Handler(Looper.getMainLooper()).postDelayed({
      try {
        // Only re-post if a journey is still active.
        if (JourneyNotificationBuilder.isJourneyActive(appContext)) {
          val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
          if (nm != null) {
            val replacement = JourneyNotificationBuilder.build(
              appContext,
              channelId,
              title,
              body,
              subText,
              progress,
              contentIntent,
              JourneyNotificationBuilder.repostIntent(
                appContext, notifId, channelId, title, body, subText, progress, contentIntent
              )
            )
            nm.notify(notifId, replacement)
          }
        }
      } catch (_: Throwable) {
        // Best-effort.
      }
      pending.finish()
    }, REPOST_DELAY_MS)
  }

  companion object {
    /**
     * Wait of 1.2 seconds between dismissal and the repost.
     */
    private const val REPOST_DELAY_MS = 1200L
  }
}
