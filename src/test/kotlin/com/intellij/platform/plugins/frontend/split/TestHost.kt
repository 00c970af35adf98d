/*
 * Shared fixtures for the in-memory client and host plugin controllers. client is the default
 * controller, and host is fetched from PluginManagerApi on each read. resetHost empties both
 * sides, the stored plugin hosts and the custom repositories, clears the sync registry flags and
 * sets the dialog answer.
 */
package com.intellij.platform.plugins.frontend.split

import com.intellij.ide.plugins.newui.DefaultUiPluginManagerController
import com.intellij.ide.plugins.newui.InMemoryUiPluginManagerController
import com.intellij.ide.plugins.newui.UiPluginManagerController
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.updateSettings.impl.UpdateSettings
import com.intellij.platform.pluginManager.shared.rpc.PluginManagerApi
import com.intellij.platform.plugins.frontend.split.ui.pluginManager.CombinedPluginState

val client: InMemoryUiPluginManagerController = DefaultUiPluginManagerController
val host: InMemoryUiPluginManagerController get() = PluginManagerApi.getInstance().pluginManager

val registryKeys = listOf(
  "reworked.plugin.manager.sync.custom.repo",
  "reworked.plugin.manager.sync.auto.update.settings",
  "reworked.plugin.manager.sync.plugins",
)

/** Empties both sides and the settings, as a fresh IDE would have them. */
fun resetHost() {
  for (side in listOf(client, host)) {
    side.repository.clear()
    side.customRepositories.clear()
    side.installed.clear()
    side.uninstalled.clear()
  }
  UpdateSettings.getInstance().storedPluginHosts.clear()
  PluginManagerApi.getInstance().customRepositories.clear()
  registryKeys.forEach(System::clearProperty)
  // Every dialog is answered no unless a test sets another reply.
  Messages.reply = { Messages.NO }
  // Refreshed last, so the cached bundled ids and custom repository plugins match the emptied
  // sides.
  CombinedPluginState.instance.updateAll()
}

fun UiPluginManagerController.installedIds(): List<String> = getInstalledPlugins().map { it.pluginId.idString }
