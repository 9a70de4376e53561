/*
 * Exposes one async JS function that decodes an image, copies it onto a new ARGB bitmap, draws a
 * semi-transparent white label in the top-left corner, and saves the result as a JPEG in the cache
 * directory, returning that file's URI string. loadBitmap supplies the source bitmap to
 * composeAiLabel. Both bitmaps are recycled in the finally block, whether encoding succeeds or
 * throws.
 */
package expo.modules.solidbackgroundcomposer

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min

class SolidBackgroundComposerModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("SolidBackgroundComposerModule")

    AsyncFunction("composeAiLabel") { imageUri: String, label: String ->
      composeAiLabel(imageUri, label)
    }
  }

  private fun composeAiLabel(imageUri: String, label: String): String {
    val context = appContext.reactContext ?: throw IllegalStateException("React context is unavailable")
    val sourceBitmap = loadBitmap(imageUri) ?: throw IllegalArgumentException("Unable to decode image")
    val resultBitmap = Bitmap.createBitmap(sourceBitmap.width, sourceBitmap.height, Bitmap.Config.ARGB_8888)

    try {
      val canvas = Canvas(resultBitmap)
      canvas.drawBitmap(sourceBitmap, 0f, 0f, null)

      // The box height scales with the shorter side: a 1000x2000 image gives a 50px box.
      val imageSize = min(sourceBitmap.width, sourceBitmap.height).toFloat()
      val textBoxHeight = imageSize * AI_LABEL_TEXT_BOX_HEIGHT_RATIO

      val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(200, 255, 255, 255)
        textSize = textBoxHeight
      }

      // Scale the text so its full line height fills the text box
      val metrics = paint.fontMetrics
      val textHeight = metrics.descent - metrics.ascent
      if (textHeight > 0f) {
        // The first pass measures the line height at the nominal size, and this pass rescales it
        // to fit. For example, if size 50 measures 58px from ascent to descent, the new size is
        // 50*50/58 ≈ 43.1. The guard skips rescaling when the measured height is zero.
        paint.textSize *= textBoxHeight / textHeight
      }

      // Padding is 20% of the box height, with a floor of 1px; a 50px box gives 10px.
      val horizontalPadding = (textBoxHeight * 0.2f).coerceAtLeast(1f)
      // The metrics are read again after rescaling, so a baseline at -ascent puts the top of the
      // text at y=0.
      canvas.drawText(label, horizontalPadding, -paint.fontMetrics.ascent, paint)

      val outputFile = File(context.cacheDir, "ai_label_${System.currentTimeMillis()}.jpg")
      FileOutputStream(outputFile).use { outputStream ->
        val didCompress = resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
        if (!didCompress) {
          throw IllegalStateException("Unable to encode labeled image")
        }
      }

      return Uri.fromFile(outputFile).toString()
    } finally {
      // The caller only receives the file URI, so neither bitmap is needed after compression.
      sourceBitmap.recycle()
      resultBitmap.recycle()
    }
  }

  private fun loadBitmap(imageUri: String): Bitmap? {
    val context = appContext.reactContext ?: return null
    val uri = Uri.parse(imageUri)

    // A URI without a content or file scheme falls to else, which treats the whole string as a
    // filesystem path. A null stream yields null, which composeAiLabel turns into
    // IllegalArgumentException.
    return when (uri.scheme) {
      ContentResolver.SCHEME_CONTENT -> context.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it)
      }
      ContentResolver.SCHEME_FILE -> BitmapFactory.decodeFile(uri.path)
      else -> BitmapFactory.decodeFile(imageUri)
    }
  }

  companion object {
    private const val AI_LABEL_TEXT_BOX_HEIGHT_RATIO = 0.05f
  }
}
