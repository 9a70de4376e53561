/*
 * Exposes an empty native module to JavaScript under the name ImageCropTools; it defines no
 * methods or constants.
 */
package com.solsatia.ImageCropTools

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class ImageCropToolsModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "ImageCropTools"
    }
}
