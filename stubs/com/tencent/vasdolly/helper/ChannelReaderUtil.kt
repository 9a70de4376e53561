/*
 * Replacement for VasDolly's channel reader (com.tencent.vasdolly:helper), which no registry here
 * serves. The channel is written into the APK as its zip comment.
 */
package com.tencent.vasdolly.helper

import android.content.Context
import java.util.zip.ZipFile

object ChannelReaderUtil {
  /** The channel written into the installed APK; null where none is written or the APK can't be read. */
  fun getChannel(context: Context): String? =
    runCatching { ZipFile(context.applicationInfo.sourceDir).use { it.comment } }.getOrNull()
}
