// Stand-in for the IDE host: the host IDE reached over RPC, in memory.
package com.intellij.platform.pluginManager.shared.rpc

import com.intellij.ide.plugins.newui.InMemoryUiPluginManagerController
import com.intellij.ide.plugins.newui.PluginSource

class PluginManagerApi private constructor() {
  val pluginManager: InMemoryUiPluginManagerController = InMemoryUiPluginManagerController(PluginSource.REMOTE)
  val customRepositories: MutableList<String> = mutableListOf()
  var isPluginsAutoUpdateEnabled: Boolean = false
    private set

  /** Merges [added] into the host's list, drops [removed], and returns the host's whole list. */
  fun updateCustomRepositories(added: List<String>, removed: List<String>): List<String> {
    customRepositories.removeAll(removed)
    customRepositories.addAll(added.filterNot { it in customRepositories })
    return customRepositories.toList()
  }

  fun setPluginsAutoUpdateEnabled(enabled: Boolean) {
    isPluginsAutoUpdateEnabled = enabled
  }

  companion object {
    private val instance = PluginManagerApi()

    fun getInstance(): PluginManagerApi = instance
  }
}
