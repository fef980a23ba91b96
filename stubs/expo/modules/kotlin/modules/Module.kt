// Stand-in for Expo's Module and its definition DSL (see ../../Expo.kt for why). Only the events
// that a module declares reach JavaScript.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.AsyncFunctionComponent

abstract class Module {
  lateinit var appContext: AppContext
  internal val moduleDefinition by lazy { definition() }

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) {
    if (name in moduleDefinition.events) appContext.jsEventListener?.invoke(name, body)
  }
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

class ModuleDefinitionData {
  internal var name = ""
  internal val events = mutableSetOf<String>()
  internal val functions = mutableMapOf<String, AsyncFunctionComponent>()
  internal var onCreate = {}
  internal var onDestroy = {}

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  // Arguments pass as raw strings, unchecked; Expo's AsyncFunction converts each to its declared
  // type and rejects a wrong count.
  fun AsyncFunction(name: String, body: (String, Promise) -> Unit) =
    AsyncFunctionComponent { args, promise -> body(args[0], promise) }.also { functions[name] = it }

  fun AsyncFunction(name: String, body: (String, String, Promise) -> Unit) =
    AsyncFunctionComponent { args, promise -> body(args[0], args[1], promise) }.also { functions[name] = it }
}
