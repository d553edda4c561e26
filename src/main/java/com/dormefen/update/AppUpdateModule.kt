package com.dormefen.update

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File

class AppUpdateModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

  /**
   * The runnable currently scheduled on mainHandler, kept so cancelPolling can remove it; it is
   * null when no poll is pending.
   */
  private var pollRunnable: Runnable? = null
  /**
   * Set by the latest pollDownload; when a newer download starts, it removes the previous
   * DownloadManager job and rejects its promise if that promise has not settled yet.
   */
  private var supersedePoll: (() -> Unit)? = null

  internal val mainHandler = Handler(Looper.getMainLooper())

  override fun getName(): String = NAME

  /**
   * Unschedules any pending poll so no callback runs after teardown; the queued download itself is
   * left in DownloadManager.
   */
  override fun invalidate() {
    cancelPolling()
    super.invalidate()
  }

  /** 当前系统是否已授予「允许本应用安装未知应用」。 */
  @ReactMethod
  fun canRequestPackageInstalls(promise: Promise) {
    try {
      promise.resolve(canInstallPackages())
    } catch (e: Exception) {
      promise.reject("E_INSTALL_PERMISSION", e)
    }
  }

  /** 打开系统「安装未知应用」授权页（不安装）。 */
  @ReactMethod
  fun openInstallPermissionSettings(promise: Promise) {
    try {
      val intent =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${reactContext.packageName}"),
            )
          } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
          }
      // NEW_TASK is required because startActivity is called on an application context rather than
      // an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactContext.startActivity(intent)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("E_INSTALL_PERMISSION_SETTINGS", e)
    }
  }

  /** 仅下载到外部私有目录，不调起安装器。resolve file:// URI。 */
  @ReactMethod
  fun downloadApk(
    url: String,
    fileName: String,
    promise: Promise,
  ) {
    try {
      val safeFileName = sanitizeFileName(fileName)
      val downloadDir = downloadDir()
      if (!downloadDir.exists() && !downloadDir.mkdirs()) {
        promise.reject("E_DOWNLOAD_DIR", "无法创建下载目录")
        return
      }

      // 清理其他旧的安装包
      downloadDir.listFiles()?.forEach { file ->
        if (file.isFile && file.name.endsWith(APK_EXTENSION, ignoreCase = true) && file.name != safeFileName) {
          file.delete()
        }
      }

      val targetFile = File(downloadDir, safeFileName)
      // An existing file with the target name is removed first; if it cannot be deleted, the call
      // rejects instead of downloading next to it.
      if (targetFile.exists() && !targetFile.delete()) {
        promise.reject("E_DOWNLOAD_FILE", "无法覆盖已有安装包")
        return
      }

      val request =
          DownloadManager.Request(Uri.parse(url))
              .setTitle(safeFileName)
              .setMimeType(APK_MIME_TYPE)
              .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
              .setDestinationInExternalFilesDir(
                  reactContext,
                  Environment.DIRECTORY_DOWNLOADS,
                  safeFileName,
              )

      val downloadManager = reactContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
      val downloadId = downloadManager.enqueue(request)
      // The promise stays pending here and is settled later by the poll loop or by a superseding
      // download.
      pollDownload(downloadManager, downloadId, promise)
    } catch (e: Exception) {
      promise.reject("E_DOWNLOAD", e)
    }
  }

  private fun pollDownload(
    downloadManager: DownloadManager,
    downloadId: Long,
    promise: Promise,
  ) {
    // The earlier download is rejected and removed before its runnable is unscheduled, and both
    // steps happen before the new poll state replaces the old.
    supersedePoll?.invoke()
    cancelPolling()
    // Once settled is true, a queued run returns at once and supersedePoll does nothing, so each
    // promise is settled at most once.
    var settled = false

    val runnable =
        object : Runnable {
          override fun run() {
            if (settled) return
            val cursor: Cursor? = downloadManager.query(DownloadManager.Query().setFilterById(downloadId))
            try {
              // A missing row means the job no longer exists in DownloadManager, which ends
              // polling with a rejection.
              if (cursor == null || !cursor.moveToFirst()) {
                settled = true
                promise.reject("E_DOWNLOAD", "下载任务已丢失，请重试")
                return
              }

              val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
              val downloaded =
                  cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
              val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))

              when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                  settled = true
                  cancelPolling()
                  // Sends 1.0 on success whatever the byte counts say, so the last event always
                  // shows completion.
                  emitProgress(1.0, downloaded, total)
                  val localUri =
                      cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                  // The local URI column is tried first; resolveDownloadedFile falls back to the
                  // newest .apk in the directory.
                  val file = resolveDownloadedFile(localUri)
                  if (file == null) {
                    promise.reject("E_DOWNLOAD", "下载完成但未找到安装包")
                  } else {
                    promise.resolve(Uri.fromFile(file).toString())
                  }
                  return
                }
                DownloadManager.STATUS_FAILED -> {
                  settled = true
                  cancelPolling()
                  val reason =
                      cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                  promise.reject("E_DOWNLOAD", "下载失败（错误码 $reason）")
                  return
                }
                else -> {
                  // Pending, running and paused jobs land here. Progress is a fraction, e.g.
                  // 3,000,000 of 12,000,000 bytes gives 0.25, and it is -1.0 while the total size
                  // is unknown (zero or negative).
                  val progress =
                      if (total > 0) {
                        downloaded.toDouble() / total.toDouble()
                      } else {
                        -1.0
                      }
                  emitProgress(progress, downloaded, total)
                  // Reschedules itself, so polling stops only on success, failure, an exception,
                  // or cancelPolling.
                  mainHandler.postDelayed(this, POLL_INTERVAL_MS)
                }
              }
            } catch (e: Exception) {
              settled = true
              cancelPolling()
              promise.reject("E_DOWNLOAD", e)
            } finally {
              cursor?.close()
            }
          }
        }

    pollRunnable = runnable
    supersedePoll = {
      if (!settled) {
        settled = true
        downloadManager.remove(downloadId)
        promise.reject("E_DOWNLOAD", "已开始新的下载，本次下载已取消")
      }
    }
    // The first status query runs one interval after enqueueing, not immediately.
    mainHandler.postDelayed(runnable, POLL_INTERVAL_MS)
  }

  /** 使用已下载文件唤起系统安装器。传入 downloadApk 返回的 file:// URI。 */
  @ReactMethod
  fun installApk(
    fileUri: String,
    promise: Promise,
  ) {
    try {
      val file = fileFromUri(fileUri)
      if (file == null || !file.exists()) {
        promise.reject("E_INSTALL_FILE", "安装包不存在，请重新下载")
        return
      }

      // JavaScript can match ERROR_NEED_INSTALL_PERMISSION, call openInstallPermissionSettings,
      // and then retry.
      if (!canInstallPackages()) {
        promise.reject(
            ERROR_NEED_INSTALL_PERMISSION,
            "需要允许 DormeFen 安装未知应用",
        )
        return
      }

      // The authority is the package name plus ".appupdate.fileprovider" and has to match a
      // FileProvider declared for the app; otherwise getUriForFile throws and the call rejects
      // with E_INSTALL.
      val authority = "${reactContext.packageName}$FILE_PROVIDER_SUFFIX"
      val apkUri = FileProvider.getUriForFile(reactContext, authority, file)

      val installIntent =
          Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, APK_MIME_TYPE)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Gives the installer read access to the content URI, because the file sits in this
            // app's own storage.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          }
      reactContext.startActivity(installIntent)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("E_INSTALL", e)
    }
  }

  /**
   * Before API 26 there is no per-app permission to query, so this returns true.
   */
  private fun canInstallPackages(): Boolean =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        reactContext.packageManager.canRequestPackageInstalls()
      } else {
        true
      }

  /**
   * Uses internal filesDir when getExternalFilesDir returns null, for example when external
   * storage is unavailable.
   */
  private fun downloadDir(): File =
      reactContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
          ?: reactContext.filesDir

  /**
   * Every character other than letters, digits, dot, underscore and hyphen becomes "_", so "update
   * v1.2/app" becomes "update_v1.2_app.apk". An empty result becomes "dormefen-update.apk", and
   * ".apk" is appended when it is missing.
   */
  private fun sanitizeFileName(fileName: String): String {
    val cleaned =
        fileName.replace(Regex("[^A-Za-z0-9._-]"), "_").trim()
    return when {
      cleaned.isEmpty() -> "dormefen-update.apk"
      !cleaned.endsWith(APK_EXTENSION, ignoreCase = true) -> "$cleaned$APK_EXTENSION"
      else -> cleaned
    }
  }

  // 只接受下载目录内的文件
  private fun fileFromUri(fileUri: String): File? {
    val parsed = Uri.parse(fileUri)
    val path =
        when {
          parsed.scheme == "file" -> parsed.path
          else -> fileUri
        }
    if (path.isNullOrEmpty()) return null
    val file = File(path)
    // Both sides are canonicalized so that ".." segments and symlinks are resolved before the
    // prefix comparison.
    val base = downloadDir().canonicalPath
    val canonical =
        try {
          file.canonicalPath
        } catch (_: Exception) {
          return null
        }
    return if (canonical.startsWith(base)) file else null
  }

  internal fun resolveDownloadedFile(localUri: String?): File? {
    if (!localUri.isNullOrEmpty()) {
      val parsed = Uri.parse(localUri)
      if (parsed.scheme == "file") {
        parsed.path?.takeIf { it.isNotEmpty() }?.let { path ->
          val file = File(path)
          if (file.exists()) return file
        }
      }
    }

    val dir = downloadDir()
    val apkFiles =
        dir.listFiles()
            ?.filter { it.isFile && it.name.endsWith(APK_EXTENSION, ignoreCase = true) }
            ?: return null
    return apkFiles.maxByOrNull { it.lastModified() }
  }

  internal fun emitProgress(
    progress: Double,
    bytesDownloaded: Long,
    totalBytes: Long,
  ) {
    // Drops the event when no React instance is active, since there is no JavaScript side to
    // receive it.
    if (!reactContext.hasActiveReactInstance()) return
    val params = Arguments.createMap().apply {
      putDouble("progress", progress)
      // The byte counts are sent as doubles because the bridge map offers int and double but no
      // long.
      putDouble("bytesDownloaded", bytesDownloaded.toDouble())
      putDouble("totalBytes", totalBytes.toDouble())
    }
    reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(PROGRESS_EVENT, params)
  }

  /**
   * addListener and removeListeners are no-ops that JavaScript's NativeEventEmitter calls when
   * subscribing; delivery through emitProgress does not depend on them.
   */
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Double) {}

  /**
   * Only unschedules the runnable; it neither settles the promise nor removes the download.
   */
  internal fun cancelPolling() {
    pollRunnable?.let { mainHandler.removeCallbacks(it) }
    pollRunnable = null
  }

  companion object {
    const val NAME = "AppUpdate"
    const val PROGRESS_EVENT = "AppUpdateDownloadProgress"
    const val ERROR_NEED_INSTALL_PERMISSION = "E_NEED_INSTALL_PERMISSION"
    private const val FILE_PROVIDER_SUFFIX = ".appupdate.fileprovider"
    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    private const val APK_EXTENSION = ".apk"
    /**
     * Delay between DownloadManager status queries, and also before the first one.
     */
    private const val POLL_INTERVAL_MS = 400L
  }
}
