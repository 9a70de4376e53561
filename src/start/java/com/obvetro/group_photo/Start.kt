/*
 * Launches MainActivity under Robolectric and prints what the React host ended up with, from the
 * main component name to each Expo module's constants; it asserts nothing, so it only reports
 * startup.
 */
package com.obvetro.group_photo

import expo.modules.kotlin.ExpoModulesHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the app in its host: MainActivity launched under Robolectric through MainApplication. */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The !! ends the run when the delegate has no React host.
    val react = activity.reactActivityDelegate.reactHost!!
    println("component: ${react.mainComponentName}")
    println("native modules: ${react.nativeModules.keys}")
    println("view managers: ${react.viewManagers.keys}")
    val expo = react.nativeModules["ExpoModules"] as ExpoModulesHost
    // Each constant is read by calling value() on it, so its value is computed when printed.
    expo.modules.values.forEach { module ->
      println("expo module ${module.name}: ${module.constants.mapValues { it.value() }}")
    }
  }
}
