// The start: does the host's part for the JourneyNotification module under Robolectric, the Android
// host here, and runs the script of steps named by -Dscript (see the README and journey.txt).
package expo.modules.journeynotification.example

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Looper
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class JourneyExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val nm = context.getSystemService(NotificationManager::class.java)!!
        // The shadow lets the script drive the main looper: idle runs the work that is due now,
        // and idleFor also moves the clock forward.
        val looper = shadowOf(Looper.getMainLooper())
        val module = createModule(context).definition()

        // The script path comes from the script system property, relative to the working
        // directory; each line holds a step name, a space, then a JSON array of arguments.
        for (line in File(System.getProperty("script", "example/journey.txt")).readLines()) {
            if (line.isBlank() || line.startsWith("#")) continue
            val step = line.substringBefore(' ')
            // A line with no space, such as "dismiss", gets the "[]" default and so an empty
            // argument list.
            val json = JSONArray(line.substringAfter(' ', "[]"))
            // JSON null becomes Kotlin null, so ["journey","Trip","x",null,40] passes a null
            // subtext; numbers keep the types JSONArray parsed them as.
            val args = List(json.length()) { json.get(it).takeUnless { value -> value == JSONObject.NULL } }
            val result = when (step) {
                // The app's location service shows its notification on channel "<packageName>:<taskName>".
                "foreground" -> {
                    // The channel joins the package name and the first argument, the task name.
                    val n = Notification.Builder(context, "${context.packageName}:${args[0]}")
                        .setContentTitle("Journey").setContentText("Tracking")
                        .setContentIntent(PendingIntent.getActivity(context, 0, Intent("open"), PendingIntent.FLAG_IMMUTABLE)).build()
                    // The foreground-service flag is set by hand, since no service calls
                    // startForeground here.
                    n.flags = n.flags or Notification.FLAG_FOREGROUND_SERVICE
                    // The id is fixed, so repeating the step replaces the same notification.
                    nm.notify(FOREGROUND_ID, n)
                }
                // The user swipes every notification away.
                "dismiss" -> {
                    for (sbn in nm.activeNotifications) {
                        nm.cancel(sbn.tag, sbn.id)
                        // Sending the delete intent is what the system does on a swipe; a
                        // notification without one is simply removed.
                        sbn.notification.deleteIntent?.send()
                    }
                    // This runs the broadcasts the delete intents delivered, so the receivers act
                    // before the next step.
                    looper.idle()
                }
                "wait" -> looper.idleFor(Duration.ofMillis((args[0] as Number).toLong()))
                else -> module.call(step, args)
            }
            // The foreground, dismiss and wait steps end in Unit, so they print only the line;
            // module calls append their result, for example "-> true".
            println(if (result is Unit) line else "$line -> $result")
            for (sbn in nm.activeNotifications) {
                val extras = sbn.notification.extras
                // A progress max of 0 means there is no bar, which is printed as none.
                val progress = if (extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) extras.getInt(Notification.EXTRA_PROGRESS) else "none"
                println("  #${sbn.id} channel=${sbn.notification.channelId} title=${extras.getCharSequence(Notification.EXTRA_TITLE)}" +
                    " text=${extras.getCharSequence(Notification.EXTRA_TEXT)} subtext=${extras.getCharSequence(Notification.EXTRA_SUB_TEXT)}" +
                    " progress=$progress contentIntent=${sbn.notification.contentIntent != null} deleteIntent=${sbn.notification.deleteIntent != null}")
            }
        }
    }

    companion object {
        private const val FOREGROUND_ID = 1001

        /** As autolinking does: creates the module that expo-module.config.json names and hands it the context. */
        fun createModule(context: Context): Module {
            // The config is read from the working directory and the first class named under
            // android.modules is taken; that class needs a no-argument constructor.
            val className = JSONObject(File("expo-module.config.json").readText())
                .getJSONObject("android").getJSONArray("modules").getString(0)
            // appContext is set before definition() is called, since the module's functions reach
            // the context through it.
            return (Class.forName(className).getDeclaredConstructor().newInstance() as Module)
                .apply { appContext = AppContext(context) }
        }
    }
}
