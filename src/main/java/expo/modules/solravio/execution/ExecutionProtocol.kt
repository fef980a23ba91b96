/*
 * Builds the intents that drive AgentExecutionService and the broadcasts that report back from it.
 * Commands carry an action and a run id. Replies and stop notices go out on one shared event
 * action, limited to this app's own package.
 */
package expo.modules.solravio.execution

import android.content.Context
import android.content.Intent

internal object ExecutionProtocol {

  const val TASK = "SolraVioAgentExecution"

  const val EVENT = "expo.modules.solravio.execution.EVENT"

  const val START = "start"

  const val ACKNOWLEDGE = "acknowledge"

  const val UPDATE = "update"

  const val FINISH = "finish"

  const val STOP = "stop"

  const val REFRESH = "refresh"

  const val COMMAND_ID = "commandId"

  const val RUN_ID = "runId"

  const val STATUS = "status"

  const val REASON = "reason"

  val statuses = setOf("running", "waiting-user", "saving")

  val results = setOf("completed", "needs-attention", "cancelled", "failed")

  /**
   * A null id yields false, because the safe call leaves null and null is not equal to true. For
   * example, "run_42" passes, while "" and any id of 129 characters fail.
   */
  fun validRunId(value: String?): Boolean = value?.matches(Regex("[A-Za-z0-9_-]{1,128}")) == true

  fun command(context: Context, action: String, runId: String): Intent {
    return Intent(context, AgentExecutionService::class.java)
      .setAction(action)
      .putExtra(RUN_ID, runId)
  }

  fun reply(context: Context, command: Intent, success: Boolean) {
    // A command without a command id gets no reply at all.
    val commandId = command.getStringExtra(COMMAND_ID) ?: return
    context.sendBroadcast(
      Intent(EVENT)
        .setPackage(context.packageName)
        .putExtra(COMMAND_ID, commandId)
        .putExtra("success", success)
    )
  }

  /**
   * Unlike reply, this event carries a run id and a reason but no command id.
   */
  fun stopEvent(context: Context, runId: String, reason: String) {
    context.sendBroadcast(
      Intent(EVENT)
        .setPackage(context.packageName)
        .putExtra(RUN_ID, runId)
        .putExtra(REASON, reason)
    )
  }
}
