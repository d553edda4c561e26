// Stands in for the PackageList that React Native's Gradle autolinking generates from the app's
// JavaScript dependencies; this build has no Gradle and the app has no autolinked dependencies.
package com.facebook.react

import com.facebook.react.shell.MainReactPackage

class PackageList(reactNativeHost: ReactNativeHost) {

  /**
   * A getter, so every read builds a fresh list holding only React Native's core package, and
   * changes made to a returned list are not kept.
   */
  val packages: MutableList<ReactPackage>
    get() = mutableListOf(MainReactPackage())
}
