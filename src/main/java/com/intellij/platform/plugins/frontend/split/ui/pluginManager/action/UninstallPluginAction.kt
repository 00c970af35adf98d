/*
 * Provides the base for uninstall actions, holding the facade, the model and the controller that
 * performs the removal. When triggered, it launches a coroutine in the shared CombinedPluginState
 * scope on the EDT and passes all three to uninstallPlugin. Subclasses only choose the controller
 * and the label.
 */
package com.intellij.platform.plugins.frontend.split.ui.pluginManager.action

import com.intellij.ide.plugins.newui.PluginModelFacade
import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.ide.plugins.newui.UiPluginManagerController
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.util.NlsSafe
import com.intellij.platform.plugins.frontend.split.ui.pluginManager.CombinedPluginState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class UninstallPluginAction(
  private val pluginModelFacade: PluginModelFacade,
  private val pluginToUninstallModel: PluginUiModel,
  private val controller: UiPluginManagerController,
  @param:NlsSafe text: String,
) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {
    val coroutineScope = CombinedPluginState.instance.coroutineScope
    // ModalityState.any() allows the coroutine to start on the EDT even while a modal dialog is
    // showing.
    coroutineScope.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      uninstallPlugin(pluginModelFacade, pluginToUninstallModel, controller)
    }
  }

}
