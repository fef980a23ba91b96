/*
 * Connects JavaScript calls to a background execution service. Each of start, acknowledge, update
 * and finish checks its arguments, stores the promise under a new numeric command id with a
 * 15-second timeout, then sends an intent to the service. A receiver registered in OnCreate
 * settles the matching promise when the service broadcasts back that id, or forwards stop reasons
 * as onExecutionStop events. OnDestroy rejects pending promises, unregisters the receiver and
 * stops the service.
 */
package expo.modules.solravio.execution

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AgentExecutionModule : Module() {
  private val handler = Handler(Looper.getMainLooper())
  private val commands = mutableMapOf<String, Command>()
  private var permissionRequested = false
  /**
   * Pre-incremented in dispatch, so the first command id is "1".
   */
  private var nextCommand = 0L
  private var receiverRegistered = false
  /**
   * Kept so OnDestroy unregisters from the context used at registration.
   */
  private var receiverContext: Context? = null

  private val context get() = appContext.reactContext ?: throw CodedException("后台执行环境不可用。")

  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(receivedContext: Context, intent: Intent) {
      val commandId = intent.getStringExtra(ExecutionProtocol.COMMAND_ID)
      // Broadcasts with a command id are replies to dispatch; those without one are stop notices.
      if (commandId != null) {
        // Ids that are unknown or already timed out are ignored, so each promise settles once.
        val command = commands.remove(commandId) ?: return
        handler.removeCallbacks(command.timeout)
        // A missing success extra counts as failure.
        if (intent.getBooleanExtra("success", false)) command.promise.resolve(null)
        else command.promise.reject(CodedException("后台任务已结束或无法启动。"))
        return
      }

      val runId = intent.getStringExtra(ExecutionProtocol.RUN_ID) ?: return
      val reason = intent.getStringExtra(ExecutionProtocol.REASON) ?: return
      sendEvent("onExecutionStop", mapOf(ExecutionProtocol.RUN_ID to runId, ExecutionProtocol.REASON to reason))
    }
  }

  override fun definition() = ModuleDefinition {
    Name("SolraVioAgentExecution")
    Events("onExecutionStop")

    OnCreate {
      // RECEIVER_NOT_EXPORTED means broadcasts from other apps are not delivered here.
      ContextCompat.registerReceiver(context, receiver, IntentFilter(ExecutionProtocol.EVENT), ContextCompat.RECEIVER_NOT_EXPORTED)
      receiverRegistered = true
      receiverContext = context
    }
    OnDestroy {
      // A null token removes every pending timeout at once.
      handler.removeCallbacksAndMessages(null)
      commands.values.forEach { command -> command.promise.reject(CodedException("后台执行环境已关闭。")) }
      commands.clear()
      val destroyContext = receiverContext
      if (destroyContext != null) {
        if (receiverRegistered) destroyContext.unregisterReceiver(receiver)
        destroyContext.stopService(Intent(destroyContext, AgentExecutionService::class.java))
      }
      receiverRegistered = false
      receiverContext = null
    }

    AsyncFunction("start") { runId: String, promise: Promise ->
      val reactContext = context as? ReactContext
      // A context that is not a ReactContext gives null here, which also rejects.
      if (reactContext?.lifecycleState != LifecycleState.RESUMED) {
        promise.reject(CodedException("请在应用前台启动任务。"))
        return@AsyncFunction
      }
      dispatch(ExecutionProtocol.START, runId, null, promise)
      // Runs after dispatch, and the promise does not wait for the permission answer.
      requestNotificationPermission(runId)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("acknowledge") { runId: String, promise: Promise ->
      dispatch(ExecutionProtocol.ACKNOWLEDGE, runId, null, promise)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("update") { runId: String, status: String, promise: Promise ->
      dispatch(ExecutionProtocol.UPDATE, runId, status, promise)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("finish") { runId: String, result: String, promise: Promise ->
      dispatch(ExecutionProtocol.FINISH, runId, result, promise)
    }.runOnQueue(Queues.MAIN)
  }

  private fun dispatch(action: String, runId: String, value: String?, promise: Promise) {
    if (
      !ExecutionProtocol.validRunId(runId) ||
      (action == ExecutionProtocol.UPDATE && value !in ExecutionProtocol.statuses) ||
      (action == ExecutionProtocol.FINISH && value !in ExecutionProtocol.results)
    ) {
      promise.reject(CodedException("后台任务参数无效。"))
      return
    }

    val commandId = (++nextCommand).toString()
    // Rejects the promise if the service never reports back for this command.
    val timeout = Runnable {
      val command = commands.remove(commandId) ?: return@Runnable
      command.promise.reject(CodedException("后台执行服务没有响应。"))
    }
    commands[commandId] = Command(promise, timeout)
    // The timeout, like the handler, runs on the main looper, as do these functions and the
    // receiver.
    handler.postDelayed(timeout, 15000L)
    try {
      val intent = ExecutionProtocol.command(context, action, runId)
        .putExtra(ExecutionProtocol.COMMAND_ID, commandId)
        .putExtra(ExecutionProtocol.STATUS, value)
      // Only START uses startForegroundService, and only on Android 8.0 or later.
      if (action == ExecutionProtocol.START && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
      else context.startService(intent)
    } catch (_: Exception) {
      // Removing the entry and its timeout keeps the rejection below from being followed by a
      // second rejection from the timeout.
      commands.remove(commandId)
      handler.removeCallbacks(timeout)
      promise.reject(CodedException("后台执行服务不可用，请回到应用后重试。"))
    }
  }

  private fun requestNotificationPermission(runId: String) {
    // Asked at most once per module instance, whatever the user answers; older versions need no
    // runtime request.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || permissionRequested) return
    permissionRequested = true
    val permissions = appContext.permissions ?: return
    val permission = Manifest.permission.POST_NOTIFICATIONS
    if (permissions.hasGrantedPermissions(permission)) return
    permissions.askForPermissions(
      { _ ->
        try {
          // Sent whatever the answer, without a command id, so no reply is tracked and failures
          // are dropped.
          context.startService(ExecutionProtocol.command(context, ExecutionProtocol.REFRESH, runId))
        } catch (_: Exception) {
        }
      },
      permission,
    )
  }

  /**
   * Pairs a promise with its timeout so the reply path can cancel the timeout and the timeout can
   * drop the entry.
   */
  private data class Command(val promise: Promise, val timeout: Runnable)
}
