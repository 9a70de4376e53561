/*
 * Installs a process-wide uncaught exception handler that saves each crash as a .log file under
 * the app's files/native-crashes directory, then forwards the crash to the handler that was set
 * before and ends the process. The JS side reads pending logs oldest first through
 * getPendingCrashLogs and removes them by file name through clearCrashLogs. A companion flag lets
 * OnCreate and initialize both call the installer while it installs only once. Before each write,
 * the directory is pruned so it holds at most eight crash files.
 */
package expo.modules.nativecrashhandler

import android.content.Context
import android.os.Process
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NativeCrashHandlerModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("NativeCrashHandlerModule")

    // 模块创建时立即安装崩溃处理器
    OnCreate {
      getApplicationContext()?.let { context ->
        installCrashHandler(context)
      }
    }

    AsyncFunction("initialize") {
      getApplicationContext()?.let { context ->
        installCrashHandler(context)
      } ?: false
    }

    AsyncFunction("getPendingCrashLogs") {
      val context = getApplicationContext() ?: return@AsyncFunction emptyList<Map<String, String>>()
      val crashDirectory = getCrashDirectory(context)
      val crashLogs = mutableListOf<Map<String, String>>()
      // listFiles returns null when the directory is missing or unreadable, so the result is then
      // an empty list rather than an error.
      crashDirectory.listFiles { file -> file.isFile && file.extension == CRASH_FILE_EXTENSION }
        ?.sortedBy { it.lastModified() }
        ?.forEach { file ->
          crashLogs.add(
            mapOf(
              "id" to file.name,
              "content" to file.readText(Charsets.UTF_8),
            ),
          )
        }
      crashLogs
    }

    AsyncFunction("clearCrashLogs") { recordIds: ArrayList<String> ->
      val context = getApplicationContext() ?: return@AsyncFunction false
      val crashDirectory = getCrashDirectory(context)
      recordIds.forEach { recordId ->
        File(crashDirectory, File(recordId).name).delete()
      }
      true
    }

    AsyncFunction("triggerNativeCrashForTest") {
      // Throwing on a fresh thread sends the exception to the default uncaught handler instead of
      // back through this async call, which exercises the full crash path.
      val crashThread = Thread {
        throw RuntimeException("Android native crash handler test")
      }
      crashThread.start()
      true
    }
  }

  private fun getApplicationContext(): Context? {
    // 优先使用 reactContext（JS 端的 Android Context），回退到 activity
    return appContext.reactContext?.applicationContext ?: appContext.currentActivity?.applicationContext
  }

  companion object {
    private const val CRASH_DIR_NAME = "native-crashes"
    private const val CRASH_FILE_EXTENSION = "log"
    private const val MAX_CRASH_FILE_COUNT = 8

    @Volatile
    private var installed = false
    /**
     * Holds the handler that was the default at install time, so crashes are still passed on to it
     * after logging.
     */
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    private fun installCrashHandler(context: Context): Boolean {
      if (installed) {
        return true
      }

      val applicationContext = context.applicationContext

      previousHandler = Thread.getDefaultUncaughtExceptionHandler()
      Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
        runCatching {
          writeCrashToFile(applicationContext, thread, throwable)
        }

        val originalHandler = previousHandler
        // Skips forwarding when the saved handler is the current default, which would otherwise
        // make the handler call itself.
        if (originalHandler != null && originalHandler != Thread.getDefaultUncaughtExceptionHandler()) {
          runCatching {
            originalHandler.uncaughtException(thread, throwable)
          }
        }

        // The process is killed even if the previous handler returned, so the app never keeps
        // running in a crashed state.
        Process.killProcess(Process.myPid())
        kotlin.system.exitProcess(10)
      }
      installed = true
      return true
    }

    @Suppress("DEPRECATION")
    private fun writeCrashToFile(context: Context, thread: Thread, throwable: Throwable) {
      val crashDirectory = getCrashDirectory(context)
      if (!crashDirectory.exists()) {
        crashDirectory.mkdirs()
      }

      // Pruning runs before the new file is written: with eight files present, sorting newest
      // first and dropping seven deletes the oldest one, leaving seven plus the new file.
      pruneOldCrashFiles(crashDirectory)

      val timestamp = System.currentTimeMillis()
      // Millisecond time plus thread id names the file, which is also the id the JS side later
      // passes to clearCrashLogs.
      val crashFile = File(
        crashDirectory,
        "native-crash-$timestamp-${thread.id}.$CRASH_FILE_EXTENSION",
      )

      val content = buildCrashContent(context, thread, throwable)
      crashFile.writeText(content, Charsets.UTF_8)
    }

    @Suppress("DEPRECATION")
    private fun buildCrashContent(context: Context, thread: Thread, throwable: Throwable): String {
      val stackWriter = StringWriter()
      throwable.printStackTrace(PrintWriter(stackWriter))
      val packageInfo = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0)
      }.getOrNull()
      // If package info can't be read, the version shows as empty with code 0.
      val clientVersion = packageInfo?.versionName ?: ""
      val clientVersionCode = if (packageInfo != null) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
          packageInfo.longVersionCode
        } else {
          @Suppress("DEPRECATION")
          packageInfo.versionCode.toLong()
        }
      } else {
        0L
      }

      // Fields are separated by blank lines, and the multi-line stack trace comes last.
      return listOf(
        "time: ${formatTimestamp(Date())}",
        "source: native-android",
        "thread: ${thread.name}(${thread.id})",
        "packageName: ${context.packageName}",
        "clientVersion: $clientVersion($clientVersionCode)",
        "osVersion: ${android.os.Build.VERSION.RELEASE}",
        "sdkInt: ${android.os.Build.VERSION.SDK_INT}",
        "deviceModel: ${android.os.Build.MODEL}",
        "phoneBrand: ${android.os.Build.BRAND}",
        "manufacturer: ${android.os.Build.MANUFACTURER}",
        "message: ${throwable.message ?: ""}",
        "stack:\n$stackWriter",
      ).joinToString("\n\n")
    }

    private fun pruneOldCrashFiles(crashDirectory: File) {
      val crashFiles = crashDirectory.listFiles { file ->
        file.isFile && file.extension == CRASH_FILE_EXTENSION
      } ?: return

      crashFiles
        .sortedByDescending { it.lastModified() }
        .drop(MAX_CRASH_FILE_COUNT - 1)
        .forEach { old -> old.delete() }
    }

    private fun getCrashDirectory(context: Context): File {
      return File(context.filesDir, CRASH_DIR_NAME)
    }

    private fun formatTimestamp(date: Date): String {
      // A new formatter is built on each call because SimpleDateFormat is not thread-safe; the Z
      // pattern appends the local offset such as +0800.
      val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
      return formatter.format(date)
    }
  }
}
