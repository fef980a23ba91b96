/*
 * Checks how MainActivity and MainApplication start up on top of the React Native and Expo
 * classes. It covers the entry-point flags, the splash screen's activity, the root view's
 * component tag, the React context's lifecycle state, the single receiver for the module's event
 * action, back handling on two API levels, and how application callbacks reach Expo's lifecycle
 * dispatcher. The shared listener joins that dispatcher only after a launch, so what it records
 * comes only from the test's own calls.
 */
package com.solravio.mobile

import android.app.Application
import android.content.res.Configuration
import android.os.Build
import android.view.ViewGroup
import com.facebook.react.common.LifecycleState
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ApplicationLifecycleListener
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  /**
   * Records, in call order, each argument the listener receives.
   */
  private val seen = mutableListOf<Any>()
  private val listener = object : ApplicationLifecycleListener {
    override fun onCreate(application: Application) {
      seen += application
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
      seen += newConfig
    }
  }

  @Test
  fun launchLoadsReactNativeAndShowsMainWithTheModuleRegistered() {
    val launched = LaunchedApp()
    val activity = launched.activity.get()
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
    assertSame(activity, SplashScreenManager.activity?.get())
    assertEquals("main", activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).tag)
    val context = launched.app.reactHost.currentReactContext!!
    assertEquals(LifecycleState.RESUMED, context.lifecycleState)
    assertEquals(1, shadowOf(launched.app).registeredReceivers.count { it.intentFilter.hasAction("expo.modules.solravio.execution.EVENT") })
    launched.activity.pause()
    assertEquals(LifecycleState.BEFORE_RESUME, context.lifecycleState)

    // Added after the launch's own onCreate, so seen holds only the application from the repeated
    // call.
    ApplicationLifecycleDispatcher.listeners += listener
    launched.app.onCreate()
    assertEquals(listOf<Any>(launched.app), seen)
  }

  @Test
  fun backOnRootActivityMovesTaskBackOnApi30AndFinishesOnApi31() {
    val launched = LaunchedApp()
    launched.activity.get().onBackPressed()
    assertTrue(launched.activity.get().isFinishing)

    // Lowers the reported SDK level to 30 (R) before a second launch; there the root activity's
    // back press must not finish it.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    val old = LaunchedApp()
    old.activity.get().onBackPressed()
    assertFalse(old.activity.get().isFinishing)
  }

  @Test
  fun configurationChangeReachesExpo() {
    val app = LaunchedApp().app
    ApplicationLifecycleDispatcher.listeners += listener
    val config = Configuration()
    app.onConfigurationChanged(config)
    assertEquals(listOf<Any>(config), seen)
  }
}
