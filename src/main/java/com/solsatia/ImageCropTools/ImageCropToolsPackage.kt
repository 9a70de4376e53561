/*
 * Bundles the ImageCropTools native module with an ImageCropViewManager, so registering this one
 * package with the React Native host supplies both to JavaScript at once.
 */
package com.solsatia.ImageCropTools

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ImageCropToolsPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> =
        mutableListOf(ImageCropToolsModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> =
        mutableListOf(ImageCropViewManager())
}
