// Stand-in for React Native's headless JS tasks (see ReactNative.kt for why): one task context per
// React context keeps the running tasks and tells its listeners of each start and finish. The
// JavaScript task reads its config from runningTasks and finishes the task when it ends.
package com.facebook.react.jstasks

import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import java.util.WeakHashMap

class HeadlessJsTaskConfig(
  val taskKey: String,
  val data: WritableMap,
  val timeout: Long,
  val isAllowedInForeground: Boolean,
)

interface HeadlessJsTaskEventListener {
  fun onHeadlessJsTaskStart(taskId: Int)
  fun onHeadlessJsTaskFinish(taskId: Int)
}

class HeadlessJsTaskContext private constructor() {
  private val listeners = mutableSetOf<HeadlessJsTaskEventListener>()
  private var lastTaskId = 0
  val runningTasks = mutableMapOf<Int, HeadlessJsTaskConfig>()

  fun addTaskEventListener(listener: HeadlessJsTaskEventListener) {
    listeners += listener
  }

  fun removeTaskEventListener(listener: HeadlessJsTaskEventListener) {
    listeners -= listener
  }

  fun startTask(config: HeadlessJsTaskConfig): Int {
    val taskId = ++lastTaskId
    runningTasks[taskId] = config
    listeners.toList().forEach { it.onHeadlessJsTaskStart(taskId) }
    return taskId
  }

  fun isTaskRunning(taskId: Int) = taskId in runningTasks

  fun finishTask(taskId: Int) {
    if (runningTasks.remove(taskId) != null) listeners.toList().forEach { it.onHeadlessJsTaskFinish(taskId) }
  }

  companion object {
    private val instances = WeakHashMap<ReactContext, HeadlessJsTaskContext>()

    fun getInstance(context: ReactContext): HeadlessJsTaskContext = instances.getOrPut(context) { HeadlessJsTaskContext() }
  }
}
