/*
 * Runs one agent run as a foreground service that starts a headless JavaScript task and steers it
 * through intents keyed by a run id. onStartCommand checks the id, and startRun ties the run to
 * the current React context. Later commands update, refresh, stop or finish the run, and each one
 * is answered through ExecutionProtocol.reply. A run moves one way, from running to stopping in
 * requestStop to finished in finishRun, because these flags are only ever set to true. A
 * main-thread handler schedules the startup and grace timeouts, and a partial wake lock is held
 * except while waiting on the user.
 */
package expo.modules.solravio.execution

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.annotation.RequiresApi
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.jstasks.HeadlessJsTaskEventListener
import java.lang.ref.WeakReference

class AgentExecutionService : Service(), HeadlessJsTaskEventListener {
  private val handler = Handler(Looper.getMainLooper())
  private lateinit var notifications: ExecutionNotifications

  private var wakeLock: PowerManager.WakeLock? = null
  private var runId: String? = null
  /**
   * Last status reported by JavaScript; the ongoing notification shows it until a stop replaces it
   * with "stopping".
   */
  private var status: String = "running"
  private var stopping = false
  private var finished = false
  private var taskId: Int? = null
  private var taskContext: WeakReference<ReactContext>? = null

  /**
   * Fires 15 seconds after startRun unless an ACKNOWLEDGE removes it, turning an unacknowledged
   * start into an interrupted stop with a 1-second grace.
   */
  private val startupTimeout = Runnable { requestStop("interrupted", 1_000L) }

  override fun onCreate() {
    super.onCreate()
    notifications = ExecutionNotifications(this)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    val requested = intent.getStringExtra(ExecutionProtocol.RUN_ID)
    // An invalid id is rejected without touching the current run; the service stops itself only if
    // it never started one.
    if (!ExecutionProtocol.validRunId(requested)) {
      ExecutionProtocol.reply(this, intent, false)
      if (runId == null) stopSelf()
      return START_NOT_STICKY
    }
    try {
      if (intent.action == ExecutionProtocol.START) {
        // A START never restarts a run in progress; the reply is true only when the requested id
        // is the active run and it is neither finished nor stopping. For example, a START for run
        // B while run A is active replies false.
        if (runId == null) {
          startRun(requireNotNull(requested))
        }
        ExecutionProtocol.reply(this, intent, runId == requested && !finished && !stopping)
      } else if (requested != runId || finished) {
        ExecutionProtocol.reply(this, intent, intent.action == ExecutionProtocol.FINISH && runId == null)
        if (runId == null) stopSelf()
      } else {
        handleCommand(intent, requireNotNull(requested))
      }
    } catch (_: Exception) {
      ExecutionProtocol.reply(this, intent, false)
      requestStop("interrupted", 1_000L)
      if (runId == null) stopSelf()
    }
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  private fun startRun(id: String) {
    runId = id
    val notification = notifications.running(id, status)
    // From Android Q onward, startForeground takes an explicit foreground service type, declared
    // here as data sync.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(
        ExecutionNotifications.ID,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
      )
    } else {
      startForeground(ExecutionNotifications.ID, notification)
    }
    val host = (application as? ReactApplication)?.reactHost
      ?: throw IllegalStateException("React runtime unavailable")
    val context = host.currentReactContext
      ?: throw IllegalStateException("React runtime unavailable")
    // Weak so the service does not keep a torn-down React context alive.
    taskContext = WeakReference(context)
    val headlessContext = HeadlessJsTaskContext.getInstance(context)
    headlessContext.addTaskEventListener(this)
    setAwake(true)
    handler.postDelayed(startupTimeout, 15_000L)
    val payload = Arguments.createMap().apply { putString(ExecutionProtocol.RUN_ID, id) }
    // The task gets a zero timeout and is allowed in the foreground; its id is kept to match
    // finish events and to end the task in onDestroy.
    taskId = headlessContext.startTask(
      HeadlessJsTaskConfig(
        ExecutionProtocol.TASK,
        payload,
        0,
        true,
      ),
    )
  }

  private fun handleCommand(intent: Intent, id: String) {
    when (intent.action) {
      ExecutionProtocol.ACKNOWLEDGE -> {
        handler.removeCallbacks(startupTimeout)
        ExecutionProtocol.reply(this, intent, true)
      }
      ExecutionProtocol.UPDATE -> {
        val next = intent.getStringExtra(ExecutionProtocol.STATUS)
        if (next !in ExecutionProtocol.statuses) {
          ExecutionProtocol.reply(this, intent, false)
        } else if (stopping) {
          ExecutionProtocol.reply(this, intent, true)
        } else {
          status = requireNotNull(next)
          // The wake lock is dropped only while waiting for the user and is taken again for any
          // other status.
          setAwake(status != "waiting-user")
          notifications.update(id, status)
          ExecutionProtocol.reply(this, intent, true)
        }
      }
      ExecutionProtocol.FINISH -> {
        val result = intent.getStringExtra(ExecutionProtocol.STATUS)
        if (result !in ExecutionProtocol.results) {
          ExecutionProtocol.reply(this, intent, false)
        } else {
          finishRun(id, requireNotNull(result))
          ExecutionProtocol.reply(this, intent, true)
        }
      }
      ExecutionProtocol.STOP -> {
        requestStop("requested", 10_000L)
        ExecutionProtocol.reply(this, intent, true)
      }
      ExecutionProtocol.REFRESH -> {
        notifications.update(id, if (stopping) "stopping" else status)
        ExecutionProtocol.reply(this, intent, true)
      }
      else -> ExecutionProtocol.reply(this, intent, false)
    }
  }

  /**
   * Starts a graceful stop at most once per run: it emits a stop event, keeps the device awake and
   * schedules a forced "failed" finish after graceMs unless a finish comes first. A user STOP
   * allows 10 seconds; an interruption allows 1 second.
   */
  private fun requestStop(reason: String, graceMs: Long) {
    val id = runId ?: return
    if (finished || stopping) return
    stopping = true
    handler.removeCallbacks(startupTimeout)
    ExecutionProtocol.stopEvent(this, id, reason)
    setAwake(true)
    notifications.update(id, "stopping")
    handler.postDelayed({
      if (!finished) finishRun(id, "failed")
    }, graceMs)
  }

  private fun finishRun(id: String, result: String) {
    if (finished) return
    finished = true
    // Clearing every callback cancels both the startup timeout and any pending grace-period
    // finish.
    handler.removeCallbacksAndMessages(null)
    setAwake(false)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE) else stopForeground(true)
    // The result notice uses the same id, so it replaces the ongoing notification after the
    // service leaves the foreground.
    notifications.result(id, result)
    stopSelf()
  }

  /**
   * On the system's foreground time limit, the first timeout asks for a 1.5-second graceful stop;
   * a timeout that arrives while already stopping fails the run at once.
   */
  @RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
  override fun onTimeout(startId: Int, fgsType: Int) {
    if (stopping) {
      val id = runId ?: return
      finishRun(id, "failed")
    } else {
      requestStop("timeout", 1_500L)
    }
  }

  override fun onHeadlessJsTaskStart(taskId: Int) = Unit

  override fun onHeadlessJsTaskFinish(taskId: Int) {
    // Only the task this service started counts; if it ends before a finish arrives, the run is
    // treated as interrupted.
    if (this.taskId != taskId || finished) return
    requestStop("interrupted", 1_000L)
  }

  override fun onDestroy() {
    handler.removeCallbacksAndMessages(null)
    // A destroy without a proper finish still emits an interrupted stop event, then detaches the
    // listener and ends the headless task if it is still running.
    if (!finished) runId?.let { ExecutionProtocol.stopEvent(this, it, "interrupted") }
    setAwake(false)
    taskContext?.get()?.let { context ->
      HeadlessJsTaskContext.getInstance(context).removeTaskEventListener(this)
      taskId?.let { id ->
        if (HeadlessJsTaskContext.getInstance(context).isTaskRunning(id)) {
          HeadlessJsTaskContext.getInstance(context).finishTask(id)
        }
      }
    }
    taskContext = null
    taskId = null
    if (!finished) stopForeground(true)
    super.onDestroy()
  }

  /**
   * The lock is not reference-counted, so one release drops it, and a new acquire is skipped while
   * one is already held.
   */
  private fun setAwake(enabled: Boolean) {
    if (!enabled) {
      wakeLock?.takeIf { it.isHeld }?.release()
      wakeLock = null
      return
    }
    if (wakeLock?.isHeld == true) return
    val manager = getSystemService(PowerManager::class.java)
    val lock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:AgentExecution")
    lock.setReferenceCounted(false)
    // Held for at most six hours.
    lock.acquire(21_600_000L)
    wakeLock = lock
  }
}
