/*
 * Base class for the Robolectric tests: start() tears down any running MainActivity, re-adds the
 * event listener and launches a fresh one, and host then reaches its Expo modules host. call runs
 * a function directly, promise also drains the main looper, and await further requires the promise
 * to be settled and rethrows its error.
 */
package com.obvetro.group_photo

import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ExpoModulesHost
import expo.modules.kotlin.HostPromise
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app as the device does, and plays JavaScript through the Expo host. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
  /**
   * Every event from AppContext.eventListeners in arrival order; nothing here clears it, so it
   * spans restarts within one test.
   */
  val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  private val listener: (String, Map<String, Any?>?) -> Unit = { name, body -> events += name to body }
  private var app: ActivityController<MainActivity>? = null
  val context get() = RuntimeEnvironment.getApplication()
  val activity get() = app!!.get()
  val host get() = activity.reactActivityDelegate.reactHost!!.nativeModules["ExpoModules"] as ExpoModulesHost

  @Before
  fun listen() {
    AppContext.eventListeners += listener
  }

  @After
  fun stopApp() {
    app?.pause()?.stop()?.destroy()
    app = null
    AppContext.eventListeners -= listener
  }

  fun start(): ExpoModulesHost {
    stopApp()
    // stopApp removed the listener, so it is added back before setup to record events emitted
    // during startup.
    listen()
    app = Robolectric.buildActivity(MainActivity::class.java).setup()
    return host
  }

  /**
   * Synchronous functions return their value; async ones return a HostPromise that may not be
   * settled yet.
   */
  fun call(module: String, function: String, vararg args: Any?) = host.call(module, function, *args)

  /** The promise of an AsyncFunction, once the main thread has run what was posted to it. */
  fun promise(module: String, function: String, vararg args: Any?) =
    (call(module, function, *args) as HostPromise).also { idle() }

  fun await(module: String, function: String, vararg args: Any?): Any? {
    val promise = promise(module, function, *args)
    // idle runs only work that is already due, so a function that settles on a delayed timer fails
    // here and needs promise plus idleFor.
    assertTrue(promise.isSettled)
    promise.error?.let { throw it }
    return promise.value
  }

  fun events(name: String) = events.filter { it.first == name }.map { it.second }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
