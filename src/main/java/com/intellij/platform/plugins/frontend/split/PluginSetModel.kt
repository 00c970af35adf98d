package com.intellij.platform.plugins.frontend.split

import com.intellij.ide.plugins.ModuleLoadingRule
import javax.swing.Icon
import javax.swing.UIManager

/** What a plugin's descriptor says of it. */
data class PluginHeader(
  val pluginId: String,
  val version: String?,
  val isImplementationDetail: Boolean = false,
  val moduleDependencies: ModuleDependencies = ModuleDependencies(),
  val contentModules: List<ContentModule> = emptyList(),
) {
  data class ModuleDependencies(val modules: List<Module> = emptyList())

  data class Module(val name: String)

  data class ContentModule(
    val moduleId: String,
    val loadingRule: ModuleLoadingRule,
    val moduleDependencies: ModuleDependencies = ModuleDependencies(),
  )
}

/** One side's plugins, which of them are loaded, and the icons it holds by plugin id. */
class PluginSetSnapshot(
  val plugins: List<PluginHeader>,
  private val loaded: Set<PluginHeader> = emptySet(),
  private val icons: Map<String, Icon> = emptyMap(),
) {
  /**
   * Membership is by data-class equality, so a header with the same id but another version or
   * flags does not count as loaded.
   */
  fun isLoaded(header: PluginHeader): Boolean = header in loaded

  /** The plugin's icon, grayed when the plugin is disabled; null when the snapshot holds none. */
  fun loadIcon(header: PluginHeader, isDisabled: Boolean): Icon? {
    val icon = icons[header.pluginId] ?: return null
    // The grayed copy comes from the current look and feel, which is given no component.
    return if (isDisabled) UIManager.getLookAndFeel().getDisabledIcon(null, icon) else icon
  }
}

data class PluginState(val header: PluginHeader, val isLoaded: Boolean, val contentModuleIds: Set<String>)

enum class PluginStateDiffType { INSTALLED, UNINSTALLED, VERSION_MISMATCH, LOADED, UNLOADED, MATCH }

/**
 * left or right may be null; the diff helpers in the tests read whichever one is set.
 */
data class PluginStateDiff(val left: PluginState?, val right: PluginState?, val type: PluginStateDiffType)

interface PluginSetDiff {
  val left: PluginSetSnapshot
  val right: PluginSetSnapshot
  val diffs: List<PluginStateDiff>
}
