package com.solravio.mobile

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  /**
   * Registers the splash screen on this activity before React Native starts. Saved state is not
   * restored.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    // Register the splash screen before super.onCreate, which starts React Native.
    SplashScreenManager.registerOnActivity(this)
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(this, true,
        object : DefaultReactActivityDelegate(
            this,
            mainComponentName,
            DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})

  override fun invokeDefaultOnBackPressed() {
    // On API 30 and below, back on the root activity moves the task to the background so the
    // activity stays alive.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
        // moveTaskToBack(false) returns false when this activity is not the task root.
        if (!moveTaskToBack(false)) {
            // For non-root activities, use the default implementation to finish them.
            super.invokeDefaultOnBackPressed()
        }
        // Skip the default call below, which would finish the activity.
        return
    }

    // Use the default back button implementation on Android S and later.
    super.invokeDefaultOnBackPressed()
  }
}
