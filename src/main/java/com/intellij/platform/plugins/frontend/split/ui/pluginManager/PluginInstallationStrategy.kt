/*
 * Decides how a plugin gets installed across the two sides, and gives back the button and extra
 * actions for a given status context.
 */
package com.intellij.platform.plugins.frontend.split.ui.pluginManager

import com.intellij.ide.plugins.newui.PluginModelFacade
import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ModalityState
import com.intellij.remoteDev.pluginSync.PluginManagerConstants

interface PluginInstallationStrategy {
  fun getMainAction(context: FrontendPluginManagerCustomizer.PluginStatusContext): MainButtonCustomizationModel
  fun getAdditionalActions(context: FrontendPluginManagerCustomizer.PluginStatusContext): List<AnAction>

  companion object {
    // The checks run in a fixed order and the first match wins. A split plugin with an
    // installation target that can be installed to both sides uses SplitPluginInstallStrategy.
    // Otherwise, an id listed in externalIdsToImport uses FrontendFirstInstallStrategy. Every
    // other plugin falls through to BackendFirstInstallStrategy.
    suspend fun getStrategy(
      context: FrontendPluginManagerCustomizer.PluginStatusContext,
      pluginModelFacade: PluginModelFacade,
      pluginToInstallModel: PluginUiModel,
      modalityState: ModalityState,
    ): PluginInstallationStrategy {
      val installationTarget = context.determineInstallationTarget()
      if (installationTarget != null && context.canBeInstalledToBothSides()) {
        return SplitPluginInstallStrategy(pluginModelFacade, pluginToInstallModel, modalityState)
      }

      if (pluginToInstallModel.pluginId.idString in PluginManagerConstants.externalIdsToImport) {
        return FrontendFirstInstallStrategy(pluginModelFacade, pluginToInstallModel, modalityState)
      }
      return BackendFirstInstallStrategy(pluginModelFacade, pluginToInstallModel, modalityState)
    }
  }
}
