/*
 * Supplies the native view behind the JavaScript "ImageCrop" component as a bare ImageView, with
 * no properties handled here.
 */
package com.solsatia.ImageCropTools

import android.widget.ImageView
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext

class ImageCropViewManager : SimpleViewManager<ImageView>() {

    override fun getName(): String {
        // JavaScript renders the native view by exactly this name.
        return "ImageCrop"
    }

    override fun createViewInstance(reactContext: ThemedReactContext): ImageView {
        // Each rendered component gets a new ImageView on the themed context React passes in.
        return ImageView(reactContext)
    }
}
