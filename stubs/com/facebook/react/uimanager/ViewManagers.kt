/* Stand-in for React Native's view managers (com.facebook.react.uimanager); see React.kt. */
package com.facebook.react.uimanager

import android.content.Context
import android.content.ContextWrapper
import android.view.View

class ThemedReactContext(base: Context) : ContextWrapper(base)

abstract class ViewManager<T : View, C> {
  abstract fun getName(): String

  protected abstract fun createViewInstance(reactContext: ThemedReactContext): T

  fun createView(reactContext: ThemedReactContext): T = createViewInstance(reactContext)
}

abstract class SimpleViewManager<T : View> : ViewManager<T, Any>()
