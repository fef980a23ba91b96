// Stand-in for Expo's splash screen (see ../Expo.kt for why): it keeps the activity that the splash
// screen is registered on; nothing is drawn.
package expo.modules.splashscreen

import android.app.Activity
import java.lang.ref.WeakReference

object SplashScreenManager {
  var activity: WeakReference<Activity>? = null
    private set

  fun registerOnActivity(activity: Activity) {
    this.activity = WeakReference(activity)
  }
}
