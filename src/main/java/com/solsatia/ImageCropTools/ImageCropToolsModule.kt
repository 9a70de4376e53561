package com.solsatia.ImageCropTools

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class ImageCropToolsModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    private val reactContext: ReactApplicationContext

    init {
        this.reactContext = reactContext
    }

    override fun getName(): String {
        // JavaScript looks this module up by exactly this name.
        return "ImageCropTools"
    }
}
