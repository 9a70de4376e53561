/*
 * Drives ImageColorSamplerModule and SolidBackgroundComposerModule through the host with PNGs
 * drawn into the cache directory, covering plain paths, file URIs, a content URI and a file that
 * is not an image.
 */
package com.obvetro.group_photo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class ImageTest : HostTest() {

  /**
   * Always writes cache/source.png, so each call replaces the image made before it.
   */
  private fun png(width: Int, height: Int, color: (Int, Int) -> Int): File {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    for (x in 0 until width) for (y in 0 until height) bitmap.setPixel(x, y, color(x, y))
    return File(context.cacheDir, "source.png").also { file -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
  }

  private fun junk() = File(context.cacheDir, "junk.png").apply { writeText("not an image") }

  @Test
  fun samplesTheClampedPixel() {
    start()
    val file = png(4, 3) { x, y -> Color.rgb(x * 60, y * 100, 7) }
    // Pixels are rgb(x*60, y*100, 7); (1.0, 1.4) rounds to pixel (1, 1), which is 60,100,7, so the
    // result is #3C6407.
    assertEquals("#3C6407", await("ImageColorSamplerModule", "sampleImageColor", "file://${file.path}", 1.0, 1.4))
    // Coordinates are clamped into the 4×3 image: (99, -5) becomes (3, 0), which is 180,0,7.
    assertEquals("#B40007", await("ImageColorSamplerModule", "sampleImageColor", file.path, 99.0, -5.0))
    val uri = Uri.parse("content://images/source")
    shadowOf(context.contentResolver).registerInputStream(uri, file.inputStream())
    // 1.6 rounds up to 2 and 7.0 clamps to the last row, 2, which is 120,200,7.
    assertEquals("#78C807", await("ImageColorSamplerModule", "sampleImageColor", uri.toString(), 1.6, 7.0))
    val error = promise("ImageColorSamplerModule", "sampleImageColor", junk().path, 0.0, 0.0).error
    assertTrue(error is IllegalArgumentException && error.message!!.startsWith("Image cannot be decoded"))
  }

  @Test
  fun labelsTheTopLeft() {
    start()
    val source = png(400, 300) { _, _ -> Color.rgb(0, 0, 120) }
    val uri = Uri.parse(await("SolidBackgroundComposerModule", "composeAiLabel", source.path, "AI") as String)
    assertEquals("file", uri.scheme)
    assertTrue(uri.lastPathSegment!!.matches(Regex("ai_label_\\d+\\.jpg")))
    assertEquals(context.cacheDir, File(uri.path!!).parentFile)
    val result = BitmapFactory.decodeFile(uri.path)
    assertEquals(400, result.width)
    assertEquals(300, result.height)
    // The source has no red, so a pixel with red above 100 in the top-left 40×15 shows the label
    // was drawn there.
    assertTrue((0 until 40).any { x -> (0 until 15).any { y -> Color.red(result.getPixel(x, y)) > 100 } })
    // Every seventh pixel from row 40 down keeps red below 20, a margin for JPEG loss, so the rest
    // of the image is unchanged.
    assertTrue((0 until 400 step 7).all { x -> (40 until 300 step 7).all { y -> Color.red(result.getPixel(x, y)) < 20 } })
    val error = promise("SolidBackgroundComposerModule", "composeAiLabel", junk().path, "AI").error
    assertEquals("Unable to decode image", error!!.message)
  }
}
