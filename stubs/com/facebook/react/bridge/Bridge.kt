// Stand-in for React Native's React context and argument maps (see ReactNative.kt for why).
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.common.LifecycleState

open class ReactContext(base: Context) : ContextWrapper(base) {
  var lifecycleState = LifecycleState.BEFORE_CREATE
  var currentActivity: Activity? = null
}

class WritableMap : HashMap<String, Any?>() {
  fun putString(key: String, value: String?) {
    put(key, value)
  }
}

object Arguments {
  fun createMap() = WritableMap()
}
