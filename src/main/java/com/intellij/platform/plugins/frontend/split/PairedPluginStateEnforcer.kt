/*
 * Brings the two halves of each known split plugin into line across client and host. For each
 * pair, it reads the client half's state from the client controller and the host half's state from
 * a backend controller. It then installs the missing half on the side that reports NOT_INSTALLED
 * while the other side reports INSTALLED. Any other pair of states is left alone.
 */
package com.intellij.platform.plugins.frontend.split

import com.intellij.ide.plugins.newui.DefaultUiPluginManagerController
import com.intellij.ide.plugins.newui.PluginInstallationState
import com.intellij.ide.plugins.newui.UiPluginManagerController
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.platform.pluginManager.frontend.BackendUiPluginManagerController

object PairedPluginStateEnforcer {
  /**
   * For each split plugin with one half installed and the other half not installed on the other
   * side, installs that half there when that side offers it.
   */
  fun enforceMismatchedPlugins(project: Project) {
    val client = DefaultUiPluginManagerController
    val backend = BackendUiPluginManagerController()
    for (splitPlugin in SplitPlugins.plugins) {
      val clientId = PluginId.getId(splitPlugin.clientCompatibleId)
      val backendId = PluginId.getId(splitPlugin.backendCompatibleId)
      val clientState = client.getPluginInstallationState(clientId)
      val backendState = backend.getPluginInstallationState(backendId)
      // Only INSTALLED against NOT_INSTALLED starts an install. For example, INSTALLED on the
      // client with UNINSTALLED on the host does nothing, so a half removed pending restart is not
      // put back.
      when {
        clientState == PluginInstallationState.INSTALLED && backendState == PluginInstallationState.NOT_INSTALLED -> backend.installById(backendId)
        backendState == PluginInstallationState.INSTALLED && clientState == PluginInstallationState.NOT_INSTALLED -> client.installById(clientId)
      }
    }
  }

  private fun UiPluginManagerController.installById(id: PluginId) {
    // When the side's controller finds no descriptor for the id, nothing is installed.
    loadDescriptorById(id)?.let { installPlugin(it) }
  }
}
