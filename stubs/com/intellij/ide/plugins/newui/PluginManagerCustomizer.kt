// Stand-in for the IDE host: the plugin details' buttons, and the facade their actions install and uninstall through.
package com.intellij.ide.plugins.newui

import com.intellij.ide.plugins.marketplace.InstallPluginResult
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ModalityState
import javax.swing.JComponent

abstract class PluginManagerCustomizer {
  abstract fun calculateMainActionCustomizationModel(
    pluginModelFacade: PluginModelFacade,
    pluginModel: PluginUiModel,
    installedDescriptorForMarketplace: PluginUiModel?,
    modalityState: ModalityState,
  ): MainButtonCustomizationModel?

  abstract fun calculateAdditionalActionsCustomizationModel(
    pluginModelFacade: PluginModelFacade,
    pluginModel: PluginUiModel,
    installedDescriptorForMarketplace: PluginUiModel?,
    modalityState: ModalityState,
  ): List<AnAction>
}

/** The main button of the plugin details; no [action] when there is nothing to do. */
class MainButtonCustomizationModel(val action: AnAction?)

open class PluginModelFacade {
  open fun installOrUpdatePlugin(
    parentComponent: JComponent?,
    model: PluginUiModel,
    updateDescriptor: PluginUiModel?,
    modalityState: ModalityState,
    controller: UiPluginManagerController,
  ): InstallPluginResult? = controller.installPlugin(model)

  open fun uninstallPlugin(model: PluginUiModel, controller: UiPluginManagerController) {
    controller.uninstallPlugin(model.pluginId)
  }
}
