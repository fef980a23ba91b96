// Stand-in for Expo's function queues and async functions (see ../../Expo.kt for why): a function
// on Queues.MAIN runs on the main thread; a CodedException that it throws rejects its promise.
package expo.modules.kotlin.functions

import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

enum class Queues { MAIN }

class AsyncFunctionComponent(private val body: (List<String>, Promise) -> Unit) {
  private var queue: Queues? = null

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  fun call(args: List<String>, promise: Promise) {
    val run = Runnable {
      try {
        body(args, promise)
      } catch (e: CodedException) {
        promise.reject(e)
      }
    }
    if (queue == Queues.MAIN) Handler(Looper.getMainLooper()).post(run) else run.run()
  }
}
