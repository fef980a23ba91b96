/*
 * Exercises the run lifecycle of the execution module and its service through LaunchedApp. Each
 * test calls module functions by name, delivers started service intents and advances the main
 * looper's clock by hand. It then compares the promise's text form, the latest notification's
 * text, the wake lock, the headless task and the events JavaScript heard. The timings checked are
 * 15 s for an unacknowledged start or an unanswered command, and 10 s from a stop request to the
 * failure notification.
 */
package expo.modules.solravio.execution

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Looper
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.solravio.mobile.LaunchedApp
import com.solravio.mobile.MainActivity
import expo.modules.kotlin.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AgentExecutionTest {
  /**
   * JUnit builds a new instance per test, so each test gets a freshly launched app.
   */
  private val app = LaunchedApp()
  private val resolved = "resolved: null"
  private val refused = "rejected: 后台任务已结束或无法启动。"
  private val invalid = "rejected: 后台任务参数无效。"
  private val running = "智能体正在执行，可切换到其他应用"
  private val stopping = "正在停止并保存已接收内容"
  private val failed = "任务未完成，点按查看状态"
  /**
   * False when no wake lock was ever created, as well as when the latest one is released.
   */
  private val awake get() = ShadowPowerManager.getLatestWakeLock()?.isHeld == true
  private val looper = shadowOf(Looper.getMainLooper())
  /**
   * A getter, so it looks up the task context of whatever React context is current when read.
   */
  private val tasks get() = HeadlessJsTaskContext.getInstance(app.app.reactHost.currentReactContext!!)

  private fun started(runId: String = "run-1") = app.js("start", runId).also { assertEquals(resolved, "$it") }

  @Test
  fun startShowsTheRunningNotificationHoldsAWakeLockAndStartsTheHeadlessTask() {
    started()
    val notification = app.notification!!
    assertEquals(running, app.notificationText)
    assertEquals("停止", notification.actions.single().title)
    assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
    assertTrue(awake)
    val task = tasks.runningTasks.values.single()
    assertEquals("SolraVioAgentExecution", task.taskKey)
    assertEquals(mapOf("runId" to "run-1"), task.data)

    // Notification permission: asked once, and the answer refreshes the run.
    val activity = app.activity.get()
    val request = shadowOf(activity).lastRequestedPermission
    assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    assertEquals("refresh", shadowOf(app.app).peekNextStartedService().action)
    app.android()
    // run-1 is still active, so a second start is refused, and the unchanged last request shows no
    // second prompt.
    assertEquals(refused, "${app.js("start", "run-2")}")
    assertSame(request, shadowOf(activity).lastRequestedPermission)
  }

  @Test
  fun startIsRefusedInTheBackgroundAndArgumentsAreChecked() {
    assertEquals(invalid, "${app.js("start", "bad id")}")
    started()
    assertEquals(invalid, "${app.js("update", "run-1", "done")}")
    assertEquals(invalid, "${app.js("finish", "run-1", "running")}")
    assertEquals(refused, "${app.js("acknowledge", "run-2")}")
    app.activity.pause()
    // run-1 is still active here, yet the foreground message wins, so that check comes before the
    // active-run one.
    assertEquals("rejected: 请在应用前台启动任务。", "${app.js("start", "run-1")}")
  }

  @Test
  fun progressCancelsTheStartupTimeoutAndUpdatesTheNotification() {
    started()
    assertEquals(resolved, "${app.js("acknowledge", "run-1")}")
    // One second past the 15 s startup timeout seen in noAcknowledgeInterruptsTheRun; the text is
    // unchanged because acknowledge cancelled it.
    app.android(16_000)
    assertEquals(running, app.notificationText)
    assertEquals(resolved, "${app.js("update", "run-1", "waiting-user")}")
    assertEquals("需要你回答，点按回到对话", app.notificationText)
    // Waiting for the user releases the wake lock; the saving status below takes it again.
    assertFalse(awake)
    app.js("update", "run-1", "saving")
    assertEquals("正在保存执行结果", app.notificationText)
    assertTrue(awake)
    assertEquals(listOf<String>(), app.events)
  }

  @Test
  fun finishPostsTheResultAndStopsTheService() {
    started()
    assertEquals(resolved, "${app.js("finish", "run-1", "completed")}")
    assertEquals("执行完成，结果已保存", app.notificationText)
    // The result notification is dismissible: FLAG_ONGOING_EVENT is cleared.
    assertFalse(app.notification!!.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
    assertTrue(shadowOf(app.service.get()).isStoppedBySelf)
    assertTrue(shadowOf(app.service.get()).isForegroundStopped)
    assertFalse(awake)
    // Once finished, the run is no longer known, so updates are refused.
    assertEquals(refused, "${app.js("update", "run-1", "running")}")
  }

  @Test
  fun noResultNotificationWhenNotificationsAreOff() {
    started()
    shadowOf(app.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
    app.js("finish", "run-1", "cancelled")
    assertNull(app.notification)
  }

  @Test
  fun stopActionTellsJavaScriptAndFailsTheRunWithoutAFinish() {
    started()
    app.js("acknowledge", "run-1")
    app.notification!!.actions.single().actionIntent.send()
    app.android()
    assertEquals(listOf("onExecutionStop {runId=run-1, reason=requested}"), app.events)
    assertEquals(stopping, app.notificationText)
    // Updates still resolve while stopping but do not replace the stopping text.
    assertEquals(resolved, "${app.js("update", "run-1", "saving")}")
    assertEquals(stopping, app.notificationText)
    // 9 000 + 1 000 ms: the failure notification appears 10 s after the stop request when no
    // finish comes.
    app.android(9_000)
    assertEquals(stopping, app.notificationText)
    app.android(1_000)
    assertEquals(failed, app.notificationText)
  }

  @Test
  fun noAcknowledgeInterruptsTheRun() {
    started()
    app.android(15_000)
    assertEquals(listOf("onExecutionStop {runId=run-1, reason=interrupted}"), app.events)
    app.android(1_000)
    assertEquals(failed, app.notificationText)
  }

  @Test
  fun foregroundServiceTimeoutStopsTheRunOrEndsAStoppingOne() {
    started()
    // Calls the foreground-service timeout callback directly: the first call stops the run like a
    // stop request, and a second call while stopping fails it at once.
    app.service.get().onTimeout(1, 0)
    app.android()
    assertEquals(listOf("onExecutionStop {runId=run-1, reason=timeout}"), app.events)
    assertEquals(stopping, app.notificationText)
    app.service.get().onTimeout(1, 0)
    assertEquals(failed, app.notificationText)
  }

  @Test
  fun headlessTaskEndingWithoutFinishInterruptsTheRun() {
    started()
    tasks.finishTask(tasks.runningTasks.keys.single())
    app.android()
    assertEquals(listOf("onExecutionStop {runId=run-1, reason=interrupted}"), app.events)
  }

  @Test
  fun serviceDestroyedMidRunInterruptsIt() {
    started()
    app.service.destroy()
    app.android()
    assertEquals(listOf("onExecutionStop {runId=run-1, reason=interrupted}"), app.events)
    assertFalse(awake)
  }

  @Test
  fun commandTheServiceNeverAnswersIsRejectedAfter15Seconds() {
    val promise = Promise()
    // Bypasses LaunchedApp.js, so no started intent is ever delivered to the service.
    app.app.reactHost.appContext!!.callFunction("SolraVioAgentExecution", "start", listOf("run-1"), promise)
    // 14 999 ms leaves it pending; one more millisecond reaches 15 000 ms and the module rejects
    // it.
    looper.idleFor(Duration.ofMillis(14_999))
    assertEquals("pending", "$promise")
    looper.idleFor(Duration.ofMillis(1))
    assertEquals("rejected: 后台执行服务没有响应。", "$promise")
  }

  @Test
  fun teardownRejectsPendingCallsUnregistersAndStopsTheService() {
    val promise = Promise()
    val host = app.app.reactHost
    host.appContext!!.callFunction("SolraVioAgentExecution", "start", listOf("run-1"), promise)
    // Runs what the call queued on the main looper without delivering any started service intent,
    // so the command is still unanswered at teardown.
    looper.idle()
    host.destroy()
    assertEquals("rejected: 后台执行环境已关闭。", "$promise")
    assertEquals(0, shadowOf(app.app).registeredReceivers.size)
    assertEquals(AgentExecutionService::class.java.name, shadowOf(app.app).nextStoppedService.component?.className)
  }
}
