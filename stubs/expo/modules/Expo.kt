/*
 * Stand-in for Expo's Android host (expo.modules): Expo's Android code is served only as sources for
 * another build system. The package creates the app's Expo modules inside the React host.
 */
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import expo.modules.kotlin.ExpoModulesHost
import expo.modules.kotlin.modules.Module

/** Runs the wrapped delegate, which Expo extends with its own lifecycle hooks. */
class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, null) {
  override val mainComponentName get() = delegate.mainComponentName
  override val reactHost get() = delegate.reactHost

  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onDestroy() = delegate.onDestroy()

  override fun onBackPressed() = delegate.onBackPressed()
}

/** The React package of the app's Expo modules. */
class ExpoModulesPackage(val modules: List<Class<out Module>>) : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext) =
    listOf(ExpoModulesHost(reactContext, modules))

  override fun createViewManagers(reactContext: ReactApplicationContext) = emptyList<ViewManager<*, *>>()
}
