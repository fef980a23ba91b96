package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackage
import expo.modules.ExpoModulesPackageList

/** The app's React Native packages, as autolinking lists them. */
class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage> get() = arrayListOf(ExpoModulesPackage(ExpoModulesPackageList.getModulesList()))
}
