/*
 * Registers the native code the React host can load: ten Expo module classes wrapped in one
 * ExpoModulesPackage, followed by the ImageCropTools package. The packages getter builds a new
 * list with new package objects on every read and never caches one.
 */
package com.obvetro.group_photo

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactPackage
import com.solsatia.ImageCropTools.ImageCropToolsPackage
import expo.modules.ExpoModulesPackage
import expo.modules.channel.ChannelModule
import expo.modules.honorpush.HonorPushModule
import expo.modules.huaweipush.HuaweiPushModule
import expo.modules.imagecolorsampler.ImageColorSamplerModule
import expo.modules.mipush.MiPushModule
import expo.modules.nativecrashhandler.NativeCrashHandlerModule
import expo.modules.onepass.OnePassModule
import expo.modules.oppopush.OppoPushModule
import expo.modules.solidbackgroundcomposer.SolidBackgroundComposerModule
import expo.modules.vivopush.VivoPushModule

/**
 * AppTest reads packages[0] as the ExpoModulesPackage and compares the Expo module names with a
 * fixed set, so reordering this list or adding a module means updating those tests.
 */
class MainApplication : Application(), ReactApplication {

  /**
   * The packages the React host loads: this app's Expo modules and the ImageCropTools package.
   */
  override val packages: List<ReactPackage>
    get() = listOf(
      ExpoModulesPackage(
        listOf(
          ChannelModule::class.java,
          ImageColorSamplerModule::class.java,
          SolidBackgroundComposerModule::class.java,
          NativeCrashHandlerModule::class.java,
          OnePassModule::class.java,
          HonorPushModule::class.java,
          HuaweiPushModule::class.java,
          MiPushModule::class.java,
          OppoPushModule::class.java,
          VivoPushModule::class.java
        )
      ),
      ImageCropToolsPackage()
    )
}
