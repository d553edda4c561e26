/*
 * Checks AppUpdateModule through the same JavaScript-side proxies and download helpers as
 * AppUpdateExample. Each test gets a fresh module, an event-recording ReactInstance and a single
 * promise whose outcomes list collects every resolve and reject in order, so one test can compare
 * several calls at once. Downloads are driven by hand: a test enqueues through downloadApk, then
 * serves, fails or removes the shadow request and idles the looper. The install permission lives
 * in the package manager shadow and is reset in init.
 */
package com.dormefen.update

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.shell.MainReactPackage
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateModuleTest {
  /**
   * JUnit builds a new instance for each test, so these fields and the module are never shared
   * between tests.
   */
  private val reactInstance = ReactInstance(app)
  private val module = appUpdateModule(reactInstance)
  private val outcomes = mutableListOf<Any?>()
  private val promise = promise("call", outcomes)
  /**
   * The app's external Downloads directory, where the tests expect APKs to land; mkdirs makes it
   * exist before files are planted in it.
   */
  private val downloadDir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.apply { mkdirs() }
  private val url = "http://localhost/dormefen.apk"

  init {
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false) // Robolectric keeps it across tests
  }

  /**
   * Payload of the event at that index, converted to a HashMap so it can be compared with plain
   * map literals.
   */
  private fun progress(event: Int) = (reactInstance.events[event].second as ReadableMap).toHashMap()

  @Test
  fun startRegistersAppUpdateAfterReactNativesCorePackage() {
    // Order matters here: React Native's core package must come first, followed by
    // AppUpdatePackage.
    assertEquals(listOf(MainReactPackage::class, AppUpdatePackage::class), packages().map { it::class })
    assertEquals("AppUpdate", module.name)
  }

  @Test
  fun canRequestPackageInstallsFollowsThePackageManager() {
    module.canRequestPackageInstalls(promise)
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    module.canRequestPackageInstalls(promise)
    assertEquals(listOf(false, true), outcomes)
  }

  @Test
  fun openInstallPermissionSettingsOpensThisPackagesScreen() {
    module.openInstallPermissionSettings(promise)
    val intent = nextStartedActivity()
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
    assertEquals("package:com.dormefen", intent.dataString)
    assertEquals(listOf(true), outcomes)
  }

  @Test
  fun downloadApkCleansTheNameReplacesOldApksAndResolvesTheFile() {
    // Only files ending in .apk are removed before a download, whatever their case, while other
    // files in the folder stay.
    val old = File(downloadDir, "old.APK").apply { writeText("old") }
    val notes = File(downloadDir, "notes.txt").apply { writeText("notes") }
    // Characters such as the space and slash become underscores, so "DormeFen 2/0" gives
    // DormeFen_2_0.apk.
    module.downloadApk(url, "DormeFen 2/0", promise)
    assertFalse(old.exists())
    assertTrue(notes.exists())

    val bytes = ByteArray(3000) { it.toByte() }
    serveDownload(bytes)
    val file = File(downloadDir, "DormeFen_2_0.apk")
    assertEquals(listOf(Uri.fromFile(file).toString()), outcomes)
    assertArrayEquals(bytes, file.readBytes())
    assertEquals(AppUpdateModule.PROGRESS_EVENT, reactInstance.events.last().first)
    // The fourth recorded event reports completion: 3000 of 3000 bytes gives a progress of 1.0.
    assertEquals(mapOf("progress" to 1.0, "bytesDownloaded" to 3000.0, "totalBytes" to 3000.0), progress(3))
  }

  @Test
  fun runningDownloadReportsUnknownProgressAndKeepsThePromiseOpen() {
    module.downloadApk(url, "", promise)
    // An empty name falls back to dormefen-update.apk.
    assertEquals("dormefen-update.apk", currentRequest().destination.lastPathSegment)
    currentRequest().status = DownloadManager.STATUS_RUNNING
    idle()
    // No outcome is recorded while the download is running; the promise stays open until success,
    // failure or loss.
    assertEquals(emptyList<Any?>(), outcomes)
    // Running with no total size yields progress -1 and zero byte counts, which is how an unknown
    // total is reported.
    assertEquals(mapOf("progress" to -1.0, "bytesDownloaded" to 0.0, "totalBytes" to 0.0), progress(0))
  }

  @Test
  fun failedOrLostDownloadsReject() {
    module.downloadApk(url, "failed", promise)
    // serveDownload(null) fails the first request, and removing the second from the manager makes
    // it vanish; both reject with E_DOWNLOAD, in that order.
    serveDownload(null)
    module.downloadApk(url, "lost", promise)
    app.getSystemService(DownloadManager::class.java)!!.remove(currentRequest().id)
    idle()
    assertEquals(listOf("E_DOWNLOAD: 下载失败（错误码 0）", "E_DOWNLOAD: 下载任务已丢失，请重试"), outcomes)
  }

  @Test
  fun aNewDownloadRejectsAndRemovesTheOneStillRunning() {
    module.downloadApk(url, "first", promise)
    val first = currentRequest().id
    module.downloadApk(url, "second", promise)
    // Enqueuing a second download removes the first request from the manager and rejects its
    // promise before the second one resolves.
    assertEquals(null, shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(first))
    serveDownload(ByteArray(10))
    assertEquals(listOf("E_DOWNLOAD: 已开始新的下载，本次下载已取消", Uri.fromFile(File(downloadDir, "second.apk")).toString()), outcomes)
  }

  @Test
  fun invalidateStopsARunningPoll() {
    module.downloadApk(url, "app", promise)
    module.invalidate()
    serveDownload(ByteArray(10))
    // After invalidate, even a successful download settles nothing, so the promise stays pending.
    assertEquals(emptyList<Any?>(), outcomes)
  }

  @Test
  fun noProgressEventsWithoutAnActiveReactInstance() {
    val inactive = ReactInstance(app, active = false)
    appUpdateModule(inactive).downloadApk(url, "app", promise)
    serveDownload(ByteArray(10))
    // The promise still resolves exactly once; only the progress events are withheld.
    assertEquals(1, outcomes.size)
    assertEquals(emptyList<Any?>(), inactive.events)
  }

  @Test
  fun installApkNeedsADownloadedFileAndThePermission() {
    module.installApk(Uri.fromFile(File(downloadDir, "missing.apk")).toString(), promise)
    val outside = File(app.filesDir, "outside.apk").apply { writeText("apk") }
    module.installApk(Uri.fromFile(outside).toString(), promise)
    val apk = File(downloadDir, "app.apk").apply { writeText("apk") }
    module.installApk(Uri.fromFile(apk).toString(), promise)
    // A missing file and a file outside the downloads folder both give E_INSTALL_FILE, while a
    // valid file without the install permission gives E_NEED_INSTALL_PERMISSION.
    assertEquals(listOf("E_INSTALL_FILE", "E_INSTALL_FILE", "E_NEED_INSTALL_PERMISSION"), outcomes.map { it.toString().substringBefore(':') })
  }

  @Test
  fun installApkStartsTheInstallerWithAContentUri() {
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    val apk = File(downloadDir, "app.apk").apply { writeText("apk") }
    module.installApk(Uri.fromFile(apk).toString(), promise)
    val intent = nextStartedActivity()
    assertEquals(Intent.ACTION_VIEW, intent.action)
    // The file URI becomes a content URI under the com.dormefen.appupdate.fileprovider authority
    // and a downloads path, and read permission is granted to the installer.
    assertEquals("content://com.dormefen.appupdate.fileprovider/downloads/app.apk", intent.dataString)
    assertEquals("application/vnd.android.package-archive", intent.type)
    assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    assertEquals(listOf(true), outcomes)
  }
}
