// Stand-in for React Native's application, host and delegate classes: the real ones run JavaScript
// in a native engine (Hermes through JNI) and cannot load on the JVM. The host makes one React
// context with the Expo modules of its packages and moves its state with the activity's; the
// delegate shows a plain root view for the component, with no renderer.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ExpoModulesPackage
import expo.modules.kotlin.AppContext

interface ReactPackage

interface ReactApplication {
  val reactHost: ReactHost
}

fun interface PermissionListener {
  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
}

object ReactNativeApplicationEntryPoint {
  fun loadReactNative(context: Context) {
    DefaultNewArchitectureEntryPoint.fabricEnabled = true
  }
}

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactContext? = null
    private set
  /** Expo's side of the React context: where JavaScript calls modules and hears their events. */
  var appContext: AppContext? = null
    private set

  fun start() {
    if (currentReactContext != null) return
    val reactContext = ReactContext(context)
    currentReactContext = reactContext
    appContext = AppContext(reactContext, packages.filterIsInstance<ExpoModulesPackage>().flatMap { it.modules })
  }

  fun onHostResume(activity: Activity) {
    currentReactContext?.apply { currentActivity = activity; lifecycleState = LifecycleState.RESUMED }
  }

  fun onHostPause(activity: Activity) {
    currentReactContext?.lifecycleState = LifecycleState.BEFORE_RESUME
  }

  fun onHostDestroy(activity: Activity) {
    currentReactContext?.apply { currentActivity = null; lifecycleState = LifecycleState.BEFORE_CREATE }
  }

  /** Tears the React context down, as a reload does: each module's OnDestroy runs. */
  fun destroy() {
    appContext?.onDestroy()
    appContext = null
    currentReactContext = null
  }
}

open class ReactActivityDelegate(private val activity: ReactActivity, private val mainComponentName: String?) {
  private val reactHost get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    reactHost.start()
    activity.setContentView(FrameLayout(activity).apply { tag = mainComponentName })
  }

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onPause() = reactHost.onHostPause(activity)

  open fun onDestroy() = reactHost.onHostDestroy(activity)
}
