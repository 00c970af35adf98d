// Stand-in for the IDE host: a plugin as the plugin manager shows it, and the side it came from.
package com.intellij.ide.plugins.newui

import com.intellij.ide.plugins.marketplace.ModuleDependency
import com.intellij.ide.plugins.marketplace.PluginModule
import com.intellij.openapi.extensions.PluginId

class PluginUiModel(
  id: String,
  val name: String = id,
  val version: String? = "1.0",
  val source: PluginSource = PluginSource.BOTH,
  val isBundled: Boolean = false,
  val dependencyIds: List<String> = emptyList(),
  val mainModuleDependencies: List<ModuleDependency> = emptyList(),
  val modules: List<PluginModule> = emptyList(),
  val contentModules: List<ContentModule> = emptyList(),
) {
  val pluginId: PluginId = PluginId.getId(id)

  class ContentModule(val moduleName: String, val loadingRule: String? = null)
}

/** LOCAL is the client, REMOTE the host. */
enum class PluginSource(val isLocal: Boolean, val isRemote: Boolean) {
  LOCAL(true, false),
  REMOTE(false, true),
  BOTH(true, true),
  NONE(false, false),
}

fun PluginSource.includes(other: PluginSource): Boolean = (isLocal || !other.isLocal) && (isRemote || !other.isRemote)

enum class PluginInstallationState { INSTALLED, UNINSTALLED, NOT_INSTALLED }
