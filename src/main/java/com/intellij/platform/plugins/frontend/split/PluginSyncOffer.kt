/*
 * Bundles what is needed to offer syncing plugins between client and backend: the plugin set diff,
 * each side's plugin id per diff entry, the client's custom-repository plugins, each side's
 * pending updates, and whether backend installs are allowed.
 */
package com.intellij.platform.plugins.frontend.split

import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.platform.plugins.shared.split.dto.PluginUpdateDTO

class PluginSyncOffer(
  val pluginDiff: PluginSetDiff,
  val clientPluginIdByDiff: Map<PluginStateDiff, String?>,
  val backendPluginIdByDiff: Map<PluginStateDiff, String?>,
  val clientCustomRepoPlugins: List<PluginUiModel>,
  val clientUpdates: Map<String, PluginUiModel>,
  val backendUpdates: Map<String, PluginUpdateDTO>,
  val isInstallOnBackendAllowed: Boolean,
) {
  /**
   * Built at construction from the ids of both update maps.
   */
  val resolutionContext: PluginPairResolutionContext = PluginPairResolutionContext(
    clientUpdateIds = clientUpdates.keys,
    backendUpdateIds = backendUpdates.keys,
  )
}
