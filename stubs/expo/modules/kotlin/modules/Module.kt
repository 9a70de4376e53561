/* Stand-in for Expo's module API (expo.modules.kotlin.modules); ExpoModulesHost runs what it defines. */
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import kotlinx.coroutines.runBlocking
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  private val events by lazy { definition().events }

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    require(name in events) { "Unsupported event: $name" }
    AppContext.eventListeners.toList().forEach { it(name, body) }
  }
}

class FunctionData(val async: Boolean, val types: List<KType>, val body: (List<Any?>) -> Any?)

class ModuleDefinitionData(
  val name: String,
  val constants: Map<String, () -> Any?>,
  val functions: Map<String, FunctionData>,
  val events: Set<String>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?
)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

class ModuleDefinitionBuilder {
  private var name = ""
  private val constants = mutableMapOf<String, () -> Any?>()
  @PublishedApi internal val functions = mutableMapOf<String, FunctionData>()
  private val events = mutableSetOf<String>()
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Constant(name: String, body: () -> Any?) {
    constants[name] = body
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = FunctionData(false, emptyList()) { body() }
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = FunctionData(true, emptyList()) { body() }
  }

  inline fun <reified P0, R> AsyncFunction(name: String, noinline body: (P0) -> R) {
    functions[name] = FunctionData(true, listOf(typeOf<P0>())) { body(it[0] as P0) }
  }

  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, noinline body: (P0, P1) -> R) {
    functions[name] = FunctionData(true, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, R> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2, P3, P4) -> R
  ) {
    functions[name] = FunctionData(true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
    }
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  fun build() = ModuleDefinitionData(name, constants, functions, events, onCreate, onDestroy)
}

/** The step of `AsyncFunction(name) Coroutine { ... }`: the body runs as a suspend function. */
class AsyncFunctionBuilder(@PublishedApi internal val builder: ModuleDefinitionBuilder, @PublishedApi internal val name: String) {
  inline infix fun <reified P0, reified P1, reified P2, R> Coroutine(noinline body: suspend (P0, P1, P2) -> R) {
    builder.functions[name] = FunctionData(true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) {
      // This stub runs the suspend body under runBlocking, so the call blocks its thread until the
      // body returns; Expo instead launches the body in a coroutine scope and settles the promise
      // when it finishes.
      runBlocking { body(it[0] as P0, it[1] as P1, it[2] as P2) }
    }
  }
}
