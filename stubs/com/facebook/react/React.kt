/*
 * Stand-in for React Native's host (com.facebook.react): React Native's Android library does not
 * run on the JVM. The delegate starts a ReactHost, which takes the application's packages and
 * creates their native modules and view managers, as the real host does; no JavaScript runs.
 */
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

/** The application that hands the host its packages. */
interface ReactApplication {
  val packages: List<ReactPackage>
}

open class ReactActivityDelegate(val activity: Activity, open val mainComponentName: String?) {
  private var host: ReactHost? = null
  open val reactHost: ReactHost? get() = host

  open fun onCreate(savedInstanceState: Bundle?) {
    host = ReactHost(activity, mainComponentName!!)
  }

  open fun onDestroy() {
    host?.destroy()
  }

  /** True when JavaScript handled the back press; no JavaScript runs here. */
  open fun onBackPressed(): Boolean = false
}

/** The running app: its React context, native modules and view managers, and the loaded component. */
class ReactHost(activity: Activity, val mainComponentName: String) {
  val reactContext = ReactApplicationContext(activity.applicationContext).also { it.currentActivity = activity }
  private val packages = (activity.application as ReactApplication).packages
  val nativeModules = packages.flatMap { it.createNativeModules(reactContext) }.associateBy { it.getName() }
  val viewManagers = packages.flatMap { it.createViewManagers(reactContext) }.associateBy { it.getName() }

  /** Creates a view as JavaScript does when it renders a native component by name. */
  fun createView(name: String): View =
    viewManagers.getValue(name).createView(ThemedReactContext(reactContext.currentActivity!!))

  fun destroy() {
    nativeModules.values.forEach { it.invalidate() }
  }
}
