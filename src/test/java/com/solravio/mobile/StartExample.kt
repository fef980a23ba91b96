/*
 * Drives one LaunchedApp through two runs and prints a transcript. js() calls a module function
 * and prints the promise it got in its text form. show() then drains the events JavaScript heard
 * and prints the notification text with its action titles whenever that text has changed.
 * Android's side, the permission answer and the ends of headless tasks are played explicitly
 * between calls.
 */
package com.solravio.mobile

import android.app.Activity
import android.content.pm.PackageManager
import android.view.ViewGroup
import com.facebook.react.jstasks.HeadlessJsTaskContext
import java.io.OutputStream
import java.io.PrintStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (README): launches MainActivity from the manifest, then plays the JavaScript's and
 * Android's part for one run and for a second run stopped from the notification, printing what a
 * user and the JavaScript see. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  private lateinit var app: LaunchedApp
  private var shown: String? = null

  @Test
  fun start() {
    System.setErr(PrintStream(OutputStream.nullOutputStream())) // Robolectric logs each broadcast there.
    app = LaunchedApp()
    val activity = app.activity.get()
    val context = app.app.reactHost.currentReactContext!!
    println("application: ${app.app.javaClass.name}")
    println("activity: ${activity.javaClass.name}, resumed: ${activity.isResumed}")
    println("React context: ${context.lifecycleState}")
    println("component shown: ${activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).tag}")
    val tasks = HeadlessJsTaskContext.getInstance(context)

    js("start", "run-1")
    allowNotifications(activity)
    tasks.runningTasks.forEach { (id, task) -> println("  headless task $id: ${task.taskKey} ${task.data}") }
    js("acknowledge", "run-1")
    js("update", "run-1", "waiting-user")
    js("finish", "run-1", "completed")
    // Ends the only running headless task, as the JavaScript task does when it returns; single()
    // throws unless exactly one is running.
    tasks.finishTask(tasks.runningTasks.keys.single())

    js("start", "run-2")
    js("acknowledge", "run-2")
    println("user taps 停止")
    app.notification!!.actions.single().actionIntent.send()
    // Delivers the service intent that the notification action started; show() then prints the
    // stop event and notification, since no js() call follows to do it.
    app.android()
    show()
    js("finish", "run-2", "cancelled")
    tasks.finishTask(tasks.runningTasks.keys.single())
  }

  private fun allowNotifications(activity: Activity) {
    val request = shadowOf(activity).lastRequestedPermission
    println("Android asks for ${request.requestedPermissions.joinToString()}; the user allows")
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    // The answer starts a service intent that only android() delivers.
    app.android()
  }

  private fun js(function: String, vararg args: String) {
    println("JavaScript $function(${args.joinToString { "\"$it\"" }}) -> ${app.js(function, *args)}")
    show()
  }

  private fun show() {
    app.events.forEach { println("  JavaScript hears $it") }
    app.events.clear()
    val notification = app.notification ?: return
    val text = "${app.notificationText}${notification.actions?.joinToString("") { " [${it.title}]" } ?: ""}"
    // Prints only changes, so a call that leaves the notification as it was adds no line.
    if (text != shown) println("  notification: $text")
    shown = text
  }
}
