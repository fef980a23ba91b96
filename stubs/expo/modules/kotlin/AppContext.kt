// Stand-in for Expo's AppContext, Promise and permissions (see ../Expo.kt for why). AppContext
// creates the modules, runs OnCreate and OnDestroy, and is the JavaScript side's way to call a
// module's async function by name (callFunction) and to hear its events (jsEventListener).
package expo.modules.kotlin

import android.content.pm.PackageManager
import com.facebook.react.ReactActivity
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module

class AppContext(val reactContext: ReactContext?, moduleClasses: List<Class<out Module>>) {
  val permissions: Permissions? = Permissions(this)
  var jsEventListener: ((name: String, body: Map<String, Any?>) -> Unit)? = null
  private val modules = moduleClasses.map { it.getDeclaredConstructor().newInstance().also { module -> module.appContext = this } }

  init {
    modules.forEach { it.moduleDefinition.onCreate() }
  }

  fun callFunction(moduleName: String, functionName: String, args: List<String>, promise: Promise) =
    modules.first { it.moduleDefinition.name == moduleName }.moduleDefinition.functions.getValue(functionName).call(args, promise)

  internal fun onDestroy() = modules.forEach { it.moduleDefinition.onDestroy() }
}

/** Settles once. */
class Promise {
  var settled = false
    private set
  var value: Any? = null
    private set
  var error: CodedException? = null
    private set

  fun resolve(value: Any?) {
    if (settled) return
    settled = true
    this.value = value
  }

  fun reject(exception: CodedException) {
    if (settled) return
    settled = true
    error = exception
  }

  override fun toString() = if (!settled) "pending" else error?.let { "rejected: ${it.message}" } ?: "resolved: $value"
}

/** Asks through the current activity and answers the listener when the activity gets the result. */
class Permissions(private val appContext: AppContext) {
  fun hasGrantedPermissions(vararg permissions: String) =
    permissions.all { appContext.reactContext?.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

  fun askForPermissions(listener: (Map<String, Boolean>) -> Unit, vararg permissions: String) {
    val activity = appContext.reactContext?.currentActivity as? ReactActivity ?: return
    activity.requestPermissions(permissions, 13) { _, names, results ->
      listener(names.indices.associate { names[it] to (results[it] == PackageManager.PERMISSION_GRANTED) })
      true
    }
  }
}
