// Stand-in for the IDE host: one side's plugin manager; the client's and the host's state live in memory.
package com.intellij.ide.plugins.newui

import com.intellij.ide.plugins.marketplace.InstallPluginResult
import com.intellij.openapi.extensions.PluginId

interface UiPluginManagerController {
  val target: PluginSource

  fun loadDescriptorById(id: PluginId): PluginUiModel?
  fun getInstalledPlugins(): List<PluginUiModel>
  fun getPluginInstallationState(id: PluginId): PluginInstallationState
  fun getCustomRepositoryPluginMap(): Map<String, List<PluginUiModel>>
  fun installPlugin(model: PluginUiModel): InstallPluginResult?
  fun uninstallPlugin(id: PluginId)
}

open class InMemoryUiPluginManagerController(override val target: PluginSource) : UiPluginManagerController {
  val repository: MutableList<PluginUiModel> = mutableListOf()
  val customRepositories: MutableMap<String, List<PluginUiModel>> = mutableMapOf()
  val installed: MutableList<PluginUiModel> = mutableListOf()
  val uninstalled: MutableSet<PluginId> = mutableSetOf()

  override fun loadDescriptorById(id: PluginId): PluginUiModel? =
    (repository + customRepositories.values.flatten()).firstOrNull { it.pluginId == id }

  override fun getInstalledPlugins(): List<PluginUiModel> = installed.toList()

  override fun getPluginInstallationState(id: PluginId): PluginInstallationState = when {
    installed.any { it.pluginId == id } -> PluginInstallationState.INSTALLED
    id in uninstalled -> PluginInstallationState.UNINSTALLED
    else -> PluginInstallationState.NOT_INSTALLED
  }

  override fun getCustomRepositoryPluginMap(): Map<String, List<PluginUiModel>> = customRepositories.toMap()

  /** Null when no repository of this side offers the plugin. */
  override fun installPlugin(model: PluginUiModel): InstallPluginResult? {
    if (loadDescriptorById(model.pluginId) == null) return null
    installed.removeAll { it.pluginId == model.pluginId }
    installed += model
    uninstalled -= model.pluginId
    return InstallPluginResult(dynamicUiPlugin = model.mainModuleDependencies.any { it.moduleName == "intellij.platform.frontend" })
  }

  override fun uninstallPlugin(id: PluginId) {
    if (installed.removeAll { it.pluginId == id }) uninstalled += id
  }
}

/** The client's controller. */
object DefaultUiPluginManagerController : InMemoryUiPluginManagerController(PluginSource.LOCAL)
