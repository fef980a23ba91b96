package com.solravio.mobile

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.solravio.execution.AgentExecutionService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app launched from the manifest. The JavaScript's part (module calls, events, the headless
 * task) and Android's part (delivering service intents, moving the clock) are played by hand.
 */
class LaunchedApp {
  val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
  val app = activity.get().application as MainApplication
  var service = Robolectric.buildService(AgentExecutionService::class.java).create()
  val events = mutableListOf<String>()
  private val looper = shadowOf(Looper.getMainLooper())
  private var startId = 0

  init {
    app.reactHost.appContext!!.jsEventListener = { name, body -> events += "$name $body" }
  }

  /** JavaScript calls a function of the module; Android then runs what it started. */
  fun js(function: String, vararg args: String) = Promise().also {
    app.reactHost.appContext!!.callFunction("SolraVioAgentExecution", function, args.toList(), it)
    android()
  }

  /** Moves the clock, then hands every started service intent to the service; one that stopped itself is replaced. */
  fun android(millis: Long = 0) {
    looper.idleFor(java.time.Duration.ofMillis(millis))
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: return
      if (shadowOf(service.get()).isStoppedBySelf) service = Robolectric.buildService(AgentExecutionService::class.java).create().also { service.destroy() }
      service.withIntent(intent).startCommand(0, ++startId)
      looper.idle()
    }
  }

  val notification: Notification?
    get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()

  val notificationText get() = notification?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
}
