/*
 * Runs when a project starts and pushes plugin manager settings from this side to the backend
 * through PluginManagerApi. Registry flags gate each sync step. The paired-plugin enforcement and
 * state refresh run only when plugin sync is disabled.
 */
package com.intellij.platform.plugins.frontend.split.ui.pluginManager

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.updateSettings.impl.UpdateSettings
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.pluginManager.shared.rpc.PluginManagerApi
import com.intellij.platform.plugins.frontend.split.PairedPluginStateEnforcer
import com.intellij.platform.plugins.frontend.split.PluginSyncManager
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
internal class PluginManagerSyncActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    // The returned instance is thrown away; the call is made only to obtain the service before the
    // sync steps.
    CombinedPluginState.getInstance()

    val updateSettings = UpdateSettings.getInstance()

    if (Registry.`is`("reworked.plugin.manager.sync.custom.repo")) {
      // The hosts are copied to a list first, because the stored collection is cleared and
      // refilled from the API reply below.
      val localStoredHosts = updateSettings.storedPluginHosts.toList()
      val updatedCustomRepositories = PluginManagerApi.getInstance().updateCustomRepositories(localStoredHosts, emptyList())
      // The local host list is replaced entirely by whatever updateCustomRepositories returns.
      updateSettings.storedPluginHosts.clear()
      updateSettings.storedPluginHosts.addAll(updatedCustomRepositories)
    }

    if (Registry.`is`("reworked.plugin.manager.sync.auto.update.settings")) {
      PluginManagerApi.getInstance().setPluginsAutoUpdateEnabled(updateSettings.isPluginsAutoUpdateEnabled)
    }


    // This early return skips only the enforcement and updateAll below. The registry-gated syncs
    // above have already run.
    if (PluginSyncManager.isPluginSyncEnabled()) {
      return
    }

    PairedPluginStateEnforcer.enforceMismatchedPlugins(project)

    CombinedPluginState.getInstance().updateAll()
  }
}
