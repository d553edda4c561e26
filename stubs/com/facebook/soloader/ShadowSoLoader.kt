// Stand-in for React Native's native runtime (its C++ core and Hermes), which is the device's part:
// a Robolectric shadow of SoLoader whose init loads nothing, since React Native's .so files are
// Android binaries that a desktop JVM cannot load.
package com.facebook.soloader

import android.content.Context
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    @JvmStatic
    @Implementation
    fun init(context: Context, externalSoMapping: ExternalSoMapping?) {}
  }
}
