// Stand-in for React Native's native (C++) maps: a Robolectric shadow of Arguments whose createMap
// hands on to react-android's own JavaOnlyMap.
package com.facebook.react.bridge

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic
    @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()
  }
}
