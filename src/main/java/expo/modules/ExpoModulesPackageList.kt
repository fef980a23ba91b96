package expo.modules

import expo.modules.kotlin.modules.Module
import expo.modules.solravio.execution.AgentExecutionModule

/** The app's Expo modules, as autolinking lists them. */
object ExpoModulesPackageList {
  fun getModulesList(): List<Class<out Module>> = listOf(AgentExecutionModule::class.java)
}
