/*
 * Seeds eight old logs in files/native-crashes, triggers NativeCrashHandlerModule's test crash and
 * checks the outcome: the crash still reaches the earlier default handler, a new log with app and
 * device details is written, eight logs are listed oldest first, and clearing by id deletes only
 * inside that directory.
 */
package com.obvetro.group_photo

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File
import java.security.Permission

class CrashTest : HostTest() {
  private val crashDirectory get() = File(context.filesDir, "native-crashes")
  private val received = java.util.concurrent.CopyOnWriteArrayList<Throwable>()

  /** The module ends the process after a crash; the test JVM refuses that and lives on. */
  private object NoExit : SecurityManager() {
    // An empty check grants every other permission, so only exit is refused.
    override fun checkPermission(perm: Permission) {}

    override fun checkExit(status: Int) = throw SecurityException("exit refused")
  }

  @Before
  fun refuseExit() {
    // The handler that was there before the module, which must still receive the crash.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> received += e }
    System.setSecurityManager(NoExit)
  }

  @After
  fun allowExit() = System.setSecurityManager(null)

  @Suppress("UNCHECKED_CAST")
  private fun logs() = await("NativeCrashHandlerModule", "getPendingCrashLogs") as List<Map<String, String>>

  private fun crash() {
    val count = received.size
    assertEquals(true, await("NativeCrashHandlerModule", "triggerNativeCrashForTest"))
    val deadline = System.currentTimeMillis() + 10_000
    // The crash arrives asynchronously, so this polls every 10 ms for up to 10 seconds until
    // received grows.
    while (received.size == count && System.currentTimeMillis() < deadline) Thread.sleep(10)
  }

  /** One test: the handler is installed once a process, with the application of that time. */
  @Test
  fun crashIsWrittenKeptListedAndClearedByName() {
    crashDirectory.mkdirs()
    // Modified times of 1,000,000 to 8,000,000 ms make old0 the oldest and old7 the newest.
    val old = (0 until 8).map { File(crashDirectory, "old$it.log").apply { writeText("old"); setLastModified(1_000_000L * (it + 1)) } }
    val outside = File(context.filesDir, "old1.log").apply { writeText("not a crash log") }
    start()
    assertEquals(true, await("NativeCrashHandlerModule", "initialize"))
    crash()
    assertEquals("Android native crash handler test", received.single().message)
    val logs = logs()
    // Eight logs are listed, old1 to old7 in age order and then the new crash, so old0, the
    // oldest, is gone.
    assertEquals(old.drop(1).map { it.name }, logs.dropLast(1).map { it["id"] })
    val log = logs.last()
    assertTrue(log["id"]!!.matches(Regex("native-crash-\\d+-\\d+\\.log")))
    listOf("source: native-android", "packageName: com.obvetro.group_photo", "clientVersion: 1.0.0(1)", "sdkInt: 35",
      "message: Android native crash handler test", "stack:\njava.lang.RuntimeException").forEach { assertTrue(it, it in log["content"]!!) }
    // ../old1.log is reduced to its file name: old1.log inside native-crashes is removed, as the
    // list now starts at old2, while the same-named file in filesDir stays.
    assertEquals(true, await("NativeCrashHandlerModule", "clearCrashLogs", listOf("../old1.log", log["id"])))
    assertEquals(old.drop(2).map { it.name }, logs().map { it["id"] })
    assertTrue(outside.exists())
  }

}
