/*
 * Exposes the app's distribution channel to JavaScript as the CHANNEL constant, an async
 * getChannel call and a synchronous getChannelSync call, each computed by the same private lookup.
 */
package expo.modules.channel

import com.tencent.vasdolly.helper.ChannelReaderUtil
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ChannelModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ChannelModule")
    Constant("CHANNEL") {
      getChannel()
    }
    AsyncFunction("getChannel") { ->  
      return@AsyncFunction getChannel()
    }
    Function("getChannelSync") {
      return@Function getChannel()
    }
  }

  // Reads the channel from the APK, falling back to BuildConfig.CHANNEL and then "upgrade".
  private fun getChannel(): String {
    return try {
      val ch = appContext.reactContext?.applicationContext?.let { ChannelReaderUtil.getChannel(it) }
      // A missing React context, a null result or a blank string all count as no channel.
      if(!ch.isNullOrBlank()) {
        ch
      } else {
        return try{
          val pkg = appContext.reactContext?.applicationContext?.packageName
          ?: appContext.reactContext?.packageName ?: throw Exception()

          // A missing class or field throws, and a non-String field value casts to null; both give
          // "upgrade".
          Class.forName("$pkg.BuildConfig").getField("CHANNEL").get(null) as? String ?: "upgrade"
        } catch(e: Exception) {
          "upgrade"
        }
      }
    } catch(e: Exception) {
      // Reached only when the APK read throws; it runs the same BuildConfig lookup.
      return try{
          val pkg = appContext.reactContext?.applicationContext?.packageName
          ?: appContext.reactContext?.packageName ?: throw Exception()

          Class.forName("$pkg.BuildConfig").getField("CHANNEL").get(null) as? String ?: "upgrade"
        } catch(e: Exception) {
          "upgrade"
        }
    }
  }
}
