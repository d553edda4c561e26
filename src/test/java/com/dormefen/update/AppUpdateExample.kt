/*
 * Drives the AppUpdate module end to end under Robolectric as a runnable walk-through with no
 * assertions: it checks and requests install permission, downloads the APK named by the url
 * property, then tries to install it before and after permission is granted. The helpers below are
 * shared with AppUpdateModuleTest. ReactInstance and promise are reflection proxies that print and
 * record what the module sends toward JavaScript. serveDownload plays the download service by
 * writing bytes into the shadow DownloadManager's latest request and advancing the main looper, so
 * that delayed work on the main thread sees each status in turn.
 */
package com.dormefen.update

import android.app.DownloadManager
import android.content.Context
import android.os.Looper
import com.dormefen.MainApplication
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import java.io.File
import java.lang.reflect.Proxy
import java.net.URL
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.util.ReflectionHelpers

/**
 * Start: plays React Native and the app's JavaScript around the AppUpdate module, with Robolectric as
 * Android and as its download service. `mvn -B test -Dtest=AppUpdateExample -Durl=URL -Dname=NAME`
 */
@RunWith(RobolectricTestRunner::class)
class AppUpdateExample {

  @Test
  fun run() {
    val module = appUpdateModule()
    module.canRequestPackageInstalls(promise("canRequestPackageInstalls"))
    // Robolectric records the started settings activity instead of showing it, so it is read back
    // with nextStartedActivity.
    module.openInstallPermissionSettings(promise("openInstallPermissionSettings"))
    nextStartedActivity().let { println("  started ${it.action} ${it.data}") }

    val url = System.getProperty("url")
    val downloaded = mutableListOf<Any?>()
    module.downloadApk(url, System.getProperty("name"), promise("downloadApk", downloaded))
    // An outcome already recorded means downloadApk settled without waiting on a download, so the
    // download service is only played when nothing has come back yet.
    if (downloaded.isEmpty()) playDownloadService(url)
    // Only a resolved file: URI carries on to installing; a reject message or a missing outcome
    // ends the run here.
    val fileUri = downloaded.singleOrNull()?.toString()?.takeIf { it.startsWith("file:") } ?: return

    // This first attempt runs while the permission is still refused, so it shows the module's
    // reject; the grant below lets the second attempt start the installer.
    module.installApk(fileUri, promise("installApk"))
    println("the user allows DormeFen to install unknown apps")
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    module.installApk(fileUri, promise("installApk"))
    nextStartedActivity().let { println("  started ${it.action} ${it.data} ${it.type} flags=0x${Integer.toHexString(it.flags)}") }
  }
}

/**
 * The Robolectric application cast to the app's own MainApplication, so its React Native host and
 * packages are the real ones.
 */
val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication

/** The running React instance: JavaScript receives the module's events, printed and kept in [events]. */
class ReactInstance(context: Context, private val active: Boolean = true) : BridgeReactContext(context) {
  /**
   * Event name and payload pairs in the order they were emitted; tests read them by index.
   */
  val events = mutableListOf<Pair<String, Any?>>()

  /**
   * When false, the module is expected to send no events, which
   * noProgressEventsWithoutAnActiveReactInstance checks.
   */
  override fun hasActiveReactInstance(): Boolean = active

  /**
   * Every requested JavaScript module becomes a proxy that treats any method call as emit(name,
   * data): the first two arguments are printed and recorded whatever the method is.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, _, args ->
        println("event ${args[0]} ${args[1]}")
        events += args[0] as String to args[1]
        null
      } as T
}

/** Takes the AppUpdate module from the app's own packages, as React Native's module registry does. */
fun appUpdateModule(context: ReactInstance = ReactInstance(app)): AppUpdateModule =
    packages().firstNotNullOf { pkg ->
      if (pkg is BaseReactPackage) pkg.getModule(AppUpdateModule.NAME, context)
      else pkg.createNativeModules(context).find { it.name == AppUpdateModule.NAME }
    } as AppUpdateModule

/**
 * Calls the host's non-public getPackages by reflection, so the list is the one the app gives
 * React Native.
 */
fun packages(): List<ReactPackage> = ReflectionHelpers.callInstanceMethod(app.reactNativeHost, "getPackages")

/** What JavaScript sees of a call: the resolved value, or the reject code and message, printed and kept. */
fun promise(call: String, outcomes: MutableList<Any?> = mutableListOf()): Promise =
    Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
      val outcome =
          if (method.name == "resolve") args[0]
          else "${args[0]}: ${(args[1] as? Throwable)?.message ?: args[1]}"
      // Any method other than resolve is read as reject(code, message or throwable); a throwable
      // second argument contributes its message, so outcomes look like "E_DOWNLOAD: message".
      println("$call -> $outcome")
      outcomes += outcome
      null
    } as Promise

/**
 * Pops the oldest started activity not yet read, so repeated calls return them in order, and null
 * once none remain.
 */
fun nextStartedActivity() = shadowOf(app).nextStartedActivity

/**
 * Runs main-looper tasks that fall due within the next 400 ms of Robolectric's paused clock,
 * giving delayed work on the main thread one chance to see the request's current state.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))

/** Android's download service: copies the URL's bytes to the enqueued request's destination. */
fun playDownloadService(url: String) = serveDownload(runCatching { URL(url).readBytes() }.getOrNull())

/** Writes [bytes] to the request's destination in three steps reported as running, then succeeds; null fails. */
fun serveDownload(bytes: ByteArray?) {
  // With 3000 bytes the three steps write 0 to 1000, 1000 to 2000 and 2000 to 3000; integer
  // division makes the last step end at bytes.size even when the size is not divisible by three.
  val steps = 3
  val request = currentRequest()
  if (bytes == null) {
    // A null payload fails the request without writing a file, then idles once so the failure can
    // be observed.
    request.status = DownloadManager.STATUS_FAILED
    return idle()
  }
  // Set before any chunk so every running report carries a known total.
  request.totalSize = bytes.size.toLong()
  // The destination is the file URI that downloadApk put in the request; the file is created here,
  // because the shadow manager writes nothing itself.
  File(request.destination.path!!).outputStream().use { out ->
    for (step in 1..steps) {
      val from = bytes.size * (step - 1) / steps
      val to = bytes.size * step / steps
      out.write(bytes, from, to - from)
      request.bytesSoFar = to.toLong()
      // Running is reported and the looper idled after each chunk, so each chunk is seen as its
      // own running state; for 3000 bytes bytesSoFar reads 1000, 2000 and then 3000.
      request.status = DownloadManager.STATUS_RUNNING
      idle()
    }
  }
  // Success is set only after use has closed the stream, so the file is complete by the time the
  // module can see it.
  request.status = DownloadManager.STATUS_SUCCESSFUL
  idle()
}

fun currentRequest(): ShadowDownloadManager.ShadowRequest {
  val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
  // ShadowDownloadManager numbers requests with a static counter, read here by reflection as the
  // id of the most recently enqueued request; it only means something after downloadApk has
  // enqueued one.
  return shadowOf(manager.getRequest(ReflectionHelpers.getStaticField(ShadowDownloadManager::class.java, "queueCounter")))
}
