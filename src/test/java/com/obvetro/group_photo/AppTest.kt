/*
 * Checks the startup wiring of the app: the Expo modules and React packages the host ends up with,
 * how the back button acts by SDK level and task position, where the channel string comes from,
 * and how module functions answer when the Expo host has no React context.
 */
package com.obvetro.group_photo

import android.os.Build
import android.widget.ImageView
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.heytap.msp.push.HeytapPushManager
import com.solsatia.ImageCropTools.ImageCropToolsModule
import com.solsatia.ImageCropTools.ImageCropToolsPackage
import expo.modules.ExpoModulesPackage
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.honorpush.HonorPushModule
import expo.modules.huaweipush.HuaweiPushModule
import expo.modules.kotlin.ExpoModulesHost
import expo.modules.kotlin.HostPromise
import expo.modules.mipush.MiPushModule
import expo.modules.oppopush.OppoPushModule
import expo.modules.splashscreen.SplashScreenManager
import expo.modules.vivopush.VivoPushModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class AppTest : HostTest() {

  @Test
  fun startsWithEveryPackageAndModule() {
    val expo = start()
    assertSame(activity, SplashScreenManager.registeredActivity)
    val delegate = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertTrue(delegate.delegate is DefaultReactActivityDelegate)
    assertEquals("main", delegate.reactHost!!.mainComponentName)
    // Must equal the modules listed in MainApplication, keyed by class name; a module added there
    // fails this assertion until it is named here.
    assertEquals(
      setOf("ChannelModule", "ImageColorSamplerModule", "SolidBackgroundComposerModule", "NativeCrashHandlerModule", "OnePassModule",
        "HonorPushModule", "HuaweiPushModule", "MiPushModule", "OppoPushModule", "VivoPushModule"),
      expo.modules.keys
    )
    listOf(HonorPushModule.instance, HuaweiPushModule.instance, MiPushModule.instance, OppoPushModule.instance, VivoPushModule.instance)
      .forEach { assertNotNull(it) }
    // getSDKVersion is synchronous, so call is used rather than await, and it returns the
    // HeytapPushManager SDK's own version code.
    assertEquals(HeytapPushManager.SDK_VERSION_CODE, call("OppoPushModule", "getSDKVersion"))
  }

  @Test
  fun backButton() {
    // At the default SDK level, back on the root activity finishes it.
    start()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)

    start()
    // On R the same press moves the task to the back and leaves the activity running.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    activity.onBackPressed()
    assertTrue(shadowOf(activity).isTaskMovedToBack)
    assertFalse(activity.isFinishing)
    start()
    // An activity that is not the task root still finishes on back, even on R.
    shadowOf(activity).setIsTaskRoot(false)
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
    // SDK_INT is a static field, so it is set back to VANILLA_ICE_CREAM, the level CrashTest's
    // sdkInt: 35 line expects.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
  }

  @Test
  fun imageCropToolsIsRegistered() {
    // start() runs only for its side effect; the let swaps its Expo host for the React host.
    val react = start().let { activity.reactActivityDelegate.reactHost!! }
    assertTrue(react.nativeModules["ImageCropTools"] is ImageCropToolsModule)
    assertTrue(react.createView("ImageCrop") is ImageView)
    val imageCropTools = ImageCropToolsPackage()
    // single() requires the package to make exactly one native module, bound to the context it was
    // given.
    val module = imageCropTools.createNativeModules(react.reactContext).single() as ImageCropToolsModule
    assertSame(react.reactContext, module.reactApplicationContext)
    // Each createNativeModules call builds a new module and never reuses one.
    assertNotSame(module, imageCropTools.createNativeModules(react.reactContext).single())
  }

  @Test
  fun channelComesFromTheApkThenBuildConfig() {
    // A zip with one entry and the archive comment "huawei"; with sourceDir pointing at it,
    // ChannelModule takes the channel from that comment.
    val apk = File.createTempFile("app", ".apk")
    ZipOutputStream(apk.outputStream()).use {
      it.putNextEntry(ZipEntry("classes.dex"))
      it.setComment("huawei")
    }
    context.applicationInfo.sourceDir = apk.path
    start()
    assertEquals("huawei", host.constant("ChannelModule", "CHANNEL"))
    assertEquals("huawei", await("ChannelModule", "getChannel"))
    // Rewritten without a comment, the file makes the later synchronous call fall back to
    // BuildConfig.CHANNEL, though the constant read earlier said "huawei".
    ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("classes.dex")) }
    assertEquals(BuildConfig.CHANNEL, call("ChannelModule", "getChannelSync"))
  }

  @Test
  fun withoutAReactContextCallsRejectOrAnswerEmpty() {
    // A host with no React context over the same module classes; the cast needs packages[0] to
    // stay the ExpoModulesPackage.
    val expo = ExpoModulesHost(null, ((context as MainApplication).packages[0] as ExpoModulesPackage).modules)
    assertEquals("upgrade", expo.call("ChannelModule", "getChannelSync"))
    // These resolve with false or an empty list and never reject, and both isSupportPush checks
    // answer false synchronously.
    assertEquals(false, (expo.call("NativeCrashHandlerModule", "initialize") as HostPromise).value)
    assertEquals(emptyList<Any>(), (expo.call("NativeCrashHandlerModule", "getPendingCrashLogs") as HostPromise).value)
    assertEquals(false, expo.call("HonorPushModule", "isSupportPush"))
    assertEquals(false, expo.call("OppoPushModule", "isSupportPush"))
    // Every other call listed here, given sample arguments, must reject with an
    // IllegalStateException or with the Exception class itself.
    val honor = listOf("initialize", "getToken", "deleteToken", "getNotificationCenterStatus", "turnOnNotificationCenter", "turnOffNotificationCenter")
    val huawei = listOf("initPush", "getToken", "deleteToken", "turnOnPush", "turnOffPush")
    (honor.map { listOf("HonorPushModule", it) } + huawei.map { listOf("HuaweiPushModule", it) } + listOf(
      listOf("ImageColorSamplerModule", "sampleImageColor", "a.png", 0.0, 0.0), listOf("SolidBackgroundComposerModule", "composeAiLabel", "a.png", "AI"),
      listOf("OnePassModule", "initSDK", "secret"), listOf("MiPushModule", "registerPush", "app", "key"), listOf("MiPushModule", "getRegId"),
      listOf("OppoPushModule", "initPush", true), listOf("OppoPushModule", "registerPush", "key", "secret"),
      listOf("VivoPushModule", "initialize", true), listOf("VivoPushModule", "turnOnPush"), listOf("VivoPushModule", "getRegId")
    )).forEach {
      val promise = expo.call(it[0] as String, it[1] as String, *it.drop(2).toTypedArray()) as HostPromise
      // it.toString() names the module, function and arguments of a failing call.
      assertTrue(it.toString(), promise.error is IllegalStateException || promise.error?.javaClass == Exception::class.java)
    }
    expo.invalidate()
  }
}
