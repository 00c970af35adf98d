// Stand-in for the IDE host: the client's update settings, in memory.
package com.intellij.openapi.updateSettings.impl

class UpdateSettings private constructor() {
  val storedPluginHosts: MutableList<String> = mutableListOf()
  var isPluginsAutoUpdateEnabled: Boolean = false

  companion object {
    private val instance = UpdateSettings()

    fun getInstance(): UpdateSettings = instance
  }
}
