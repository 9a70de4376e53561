/* Stand-in for Expo's splash screen (expo.modules.splashscreen): it only notes the activity. */
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var registeredActivity: Activity? = null
    private set

  fun registerOnActivity(activity: Activity) {
    registeredActivity = activity
  }
}
