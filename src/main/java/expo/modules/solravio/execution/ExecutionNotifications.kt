/*
 * Builds the single notification for an agent run and reuses one id, so the ongoing progress
 * notice and the final result replace each other. running and update pick text from the status,
 * and result picks it from the outcome. build makes the low-importance channel, adds a tap intent
 * that reopens the app and, while the run is ongoing, adds a stop action.
 */
package expo.modules.solravio.execution

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

class ExecutionNotifications(private val context: Context) {
  private val manager = context.getSystemService(NotificationManager::class.java)

  fun running(runId: String, status: String): Notification {
    val text = when (status) {
      "waiting-user" -> "需要你回答，点按回到对话"
      "saving" -> "正在保存执行结果"
      "stopping" -> "正在停止并保存已接收内容"
      else -> "智能体正在执行，可切换到其他应用"
    }
    return build(runId, text, ongoing = true)
  }

  fun update(runId: String, status: String) {
    manager.notify(ID, running(runId, status))
  }

  fun result(runId: String, result: String) {
    // When the user has disabled notifications, no result notice is posted.
    if (!manager.areNotificationsEnabled()) return
    val text = when (result) {
      "completed" -> "执行完成，结果已保存"
      "cancelled" -> "任务已停止，点按查看对话"
      "needs-attention" -> "执行已结束，有内容需要你确认"
      else -> "任务未完成，点按查看状态"
    }
    manager.notify(ID, build(runId, text, ongoing = false))
  }

  private fun build(runId: String, text: String, ongoing: Boolean): Notification {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Registering a channel whose id already exists does not create a duplicate, so this runs
      // safely on every build.
      manager.createNotificationChannel(
        NotificationChannel(CHANNEL, "智能体任务", NotificationManager.IMPORTANCE_LOW),
      )
    }
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(context, CHANNEL)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(context)
    }
    builder
      .setSmallIcon(R.drawable.ic_agent_execution)
      .setContentTitle("SolraVio")
      .setContentText(text)
      .setOnlyAlertOnce(true)
      .setOngoing(ongoing)
      .setAutoCancel(!ongoing)
      .setShowWhen(false)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .setCategory(Notification.CATEGORY_PROGRESS)

    // With no launch intent, the notification has no tap action; CLEAR_TOP with SINGLE_TOP brings
    // back an existing activity instead of stacking a new one.
    context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { launch ->
      launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, FLAGS))
    }

    if (ongoing) {
      // The run-specific data URI makes each stop intent distinct for PendingIntent matching, so
      // FLAG_UPDATE_CURRENT cannot reuse one run's stop intent for another. Request code 1 keeps
      // it apart from the tap intent.
      val stop = ExecutionProtocol.command(context, ExecutionProtocol.STOP, runId)
        .setData(Uri.parse("$SCHEME://run/$runId"))
      builder.addAction(
        Notification.Action.Builder(null, "停止", PendingIntent.getService(context, 1, stop, FLAGS)).build(),
      )
    }
    return builder.build()
  }

  companion object {
    const val ID = 17041
    private const val CHANNEL = "solravio-agent-execution-v1"
    private const val SCHEME = "solravio-execution"
    private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
  }
}
