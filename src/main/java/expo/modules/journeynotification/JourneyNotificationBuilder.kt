package expo.modules.journeynotification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color

internal object JourneyNotificationBuilder {
  const val REPOST_ACTION = "expo.modules.journeynotification.REPOST"

  /** Intent extras carrying notification content through the repost broadcast. */
  const val EXTRA_ID = "notif_id"

  const val EXTRA_CHANNEL = "channel_id"
  const val EXTRA_TITLE = "title"
  const val EXTRA_BODY = "body"
  const val EXTRA_SUBTEXT = "subtext"
  const val EXTRA_PROGRESS = "progress"
  const val EXTRA_CONTENT_INTENT = "content_intent"

  private const val PREFS = "journey_notification_prefs"
  private const val KEY_FGS_EXPECTED = "fgs_expected"
  private const val KEY_ACTIVE = "journey_active"

  /**
   * True while a foreground notification is expected to exist. Persisted in
   * shared preferences so it can be read from a fresh context.
   */
  fun isForegroundServiceExpected(context: Context): Boolean =
    runCatching {
      // Any failure reading preferences reads as false, so nothing is treated as expected.
      context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getBoolean(KEY_FGS_EXPECTED, false)
    }.getOrDefault(false)

  /** True when a journey has been marked active. */
  fun isJourneyActive(context: Context): Boolean =
    runCatching {
      // Any failure reads as not active, which stops the receiver from reposting.
      context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getBoolean(KEY_ACTIVE, false)
    }.getOrDefault(false)

  /**
   * apply() writes asynchronously, and failures are swallowed without reporting.
   */
  fun setForegroundServiceExpected(context: Context, expected: Boolean) {
    runCatching {
      context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(KEY_FGS_EXPECTED, expected)
        .apply()
    }
  }

  fun setJourneyActive(context: Context, active: Boolean) {
    runCatching {
      context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(KEY_ACTIVE, active)
        .apply()
    }
  }

  /**
   * Pending intent targeted at the delete-receiver, carrying the notification's
   * content so it can build an identical replacement when the user dismisses it.
   */
  fun repostIntent(
    context: Context,
    notifId: Int,
    channelId: String,
    title: String,
    body: String,
    subText: String?,
    progress: Int,
    contentIntent: PendingIntent?
  ): PendingIntent {
    // An explicit component means only the delete receiver gets this broadcast.
    val intent = Intent(context, JourneyNotificationDeleteReceiver::class.java).apply {
      action = REPOST_ACTION
      putExtra(EXTRA_ID, notifId)
      putExtra(EXTRA_CHANNEL, channelId)
      putExtra(EXTRA_TITLE, title)
      putExtra(EXTRA_BODY, body)
      putExtra(EXTRA_SUBTEXT, subText)
      putExtra(EXTRA_PROGRESS, progress)
      putExtra(EXTRA_CONTENT_INTENT, contentIntent)
    }
    // The request code is the notification id, so each id has its own pending intent.
    // FLAG_UPDATE_CURRENT swaps in the latest extras, so a repost always uses the most recent
    // content.
    return PendingIntent.getBroadcast(
      context,
      notifId,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  /**
   * Builds the ongoing journey notification.
   *
   * [deleteIntent] fires when the user dismisses the notification — used to
   * re-post it instead of letting an active journey disappear.
   */
  fun build(
    context: Context,
    channelId: String,
    title: String,
    body: String,
    subText: String?,
    progress: Int,
    contentIntent: PendingIntent?,
    deleteIntent: PendingIntent? = null
  ): Notification {
    val builder = Notification
      .Builder(context, channelId)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(Notification.BigTextStyle().bigText(body))
      .setSmallIcon(context.applicationInfo.icon)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(Notification.CATEGORY_SERVICE)

    // A null or empty subtext leaves the subtext line unset.
    subText?.takeIf { it.isNotEmpty() }?.let { builder.setSubText(it) }

    // Values outside 0..100, such as the receiver's -1 default, show no progress bar.
    if (progress in 0..100) {
      builder.setProgress(100, progress, false)
    }
    contentIntent?.let { builder.setContentIntent(it) }
    deleteIntent?.let { builder.setDeleteIntent(it) }

    // Branded colorized notification; fall back silently if the OS rejects it.
    runCatching {
      builder.setColorized(true).setColor(Color.parseColor("#0D2B52"))
    }

    return builder.build()
  }
}
