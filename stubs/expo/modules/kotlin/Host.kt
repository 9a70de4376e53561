/*
 * Stand-in for Expo's module host (expo.modules.kotlin), which plays the JavaScript side: it creates
 * each module with the app's context, runs OnCreate, calls functions by name with arguments as
 * JavaScript sends them (numbers as Double, arrays as lists), settles their promises, reads
 * constants and hands the modules' events to its listeners.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.modules.Module
import kotlin.reflect.KType

interface Promise {
  fun resolve(value: Any?)
}

/** A promise that JavaScript awaits; the first value or error settles it. */
class HostPromise : Promise {
  var isSettled = false
    private set
  var value: Any? = null
    private set
  var error: Throwable? = null
    private set

  override fun resolve(value: Any?) = settle(value, null)

  fun reject(error: Throwable) = settle(null, error)

  private fun settle(value: Any?, error: Throwable?) {
    if (isSettled) return
    isSettled = true
    this.value = value
    this.error = error
  }
}

class AppContext(val reactContext: Context?) {
  val currentActivity: Activity? get() = (reactContext as? ReactApplicationContext)?.currentActivity

  companion object {
    /** Whoever listens to the modules' events (JavaScript, a test, the start), from before they exist. */
    val eventListeners = mutableListOf<(String, Map<String, Any?>?) -> Unit>()
  }
}

class ExpoModulesHost(reactContext: ReactApplicationContext?, moduleClasses: List<Class<out Module>>) : NativeModule {
  val appContext = AppContext(reactContext)
  val modules = moduleClasses.map { it.getDeclaredConstructor().newInstance() }.associate { module ->
    module.appContext = appContext
    val definition = module.definition()
    definition.onCreate?.invoke()
    definition.name to definition
  }

  override fun getName() = "ExpoModules"

  fun constant(module: String, name: String): Any? = modules.getValue(module).constants.getValue(name)()

  /** A Function gives its value; an AsyncFunction gives its promise, settled unless it keeps it. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val definition = modules.getValue(module).functions.getValue(function)
    if (!definition.async) return definition.body(convert(args.toList(), definition.types, null))
    val promise = HostPromise()
    try {
      val result = definition.body(convert(args.toList(), definition.types, promise))
      if (definition.types.none { it.classifier == Promise::class }) promise.resolve(result.takeUnless { it == Unit })
    } catch (e: Throwable) {
      promise.reject(e)
    }
    return promise
  }

  override fun invalidate() = modules.values.forEach { it.onDestroy?.invoke() }

  private fun convert(args: List<Any?>, types: List<KType>, promise: Promise?): List<Any?> {
    val values = args.iterator()
    return types.map { if (it.classifier == Promise::class) promise else convert(values.next(), it) }
  }

  private fun convert(value: Any?, type: KType): Any? = when {
    value == null -> null
    type.classifier == Int::class -> (value as Number).toInt()
    type.classifier == Double::class -> (value as Number).toDouble()
    value is List<*> -> value.mapTo(ArrayList()) { convert(it, type.arguments[0].type!!) }
    else -> value
  }
}
