/*
 * Exposes an async JavaScript function that reads one pixel of an image, given by URI, and returns
 * its color as an uppercase "#RRGGBB" string. The call resolves a Context, then decodes and
 * samples on a background dispatcher; decodeBitmap loads the image in ARGB_8888, and
 * sampleImageColor reads the pixel and recycles the bitmap.
 */
package expo.modules.imagecolorsampler

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

class ImageColorSamplerModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ImageColorSamplerModule")

    AsyncFunction("sampleImageColor") Coroutine { imageUri: String, x: Double, y: Double ->
      // Prefer the React context, fall back to the current activity
      val context = appContext.reactContext?.applicationContext
        ?: appContext.currentActivity?.applicationContext
        ?: throw IllegalStateException("Context not available")

      // Decoding and pixel reads run on Dispatchers.Default rather than the caller's thread.
      return@Coroutine withContext(Dispatchers.Default) {
        sampleImageColor(context, imageUri, x, y)
      }
    }
  }

  private fun sampleImageColor(context: Context, imageUri: String, x: Double, y: Double): String {
    val bitmap = decodeBitmap(context, imageUri)

    try {
      // Clamp the requested point to the image bounds
      val pixelX = x.roundToInt().coerceIn(0, bitmap.width - 1)
      // For example, x = 10.6 rounds to 11, which becomes 9 on a 10-pixel-wide image; negative
      // values become 0.
      val pixelY = y.roundToInt().coerceIn(0, bitmap.height - 1)
      val pixel = bitmap.getPixel(pixelX, pixelY)
      // Alpha is dropped, so pixel 0x80FF0000 yields "#FF0000".
      return String.format(
        "#%02X%02X%02X",
        Color.red(pixel),
        Color.green(pixel),
        Color.blue(pixel)
      )
    } finally {
      // Runs even if getPixel throws, so the bitmap is freed on every path.
      bitmap.recycle()
    }
  }

  private fun decodeBitmap(context: Context, imageUri: String): Bitmap {
    val uri = Uri.parse(imageUri)
    // Content URIs go through ContentResolver and file URIs use their path; any other string is
    // decoded as a plain filesystem path.
    val bitmap = when (uri.scheme) {
      "content" -> context.contentResolver.openInputStream(uri)?.use { inputStream ->
        BitmapFactory.decodeStream(inputStream)
      }
      "file" -> BitmapFactory.decodeFile(uri.path)
      else -> BitmapFactory.decodeFile(imageUri)
    } ?: throw IllegalArgumentException("Image cannot be decoded: $imageUri")

    if (bitmap.config == Bitmap.Config.ARGB_8888) return bitmap

    // Convert to ARGB_8888 so pixel reads are consistent
    val convertedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)
    bitmap.recycle()
    return convertedBitmap
  }
}
