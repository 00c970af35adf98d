/*
 * Builds an uninstall action for both the client and host copies of a split plugin. It hands the
 * base class the backend controller and a label for PluginSource.BOTH, but overrides
 * actionPerformed to call the companion routine instead. That routine pairs each side's compatible
 * ID with its controller and orders the pairs so the side matching the selected model goes first.
 * It launches the first step in the shared CombinedPluginState scope on the EDT, giving it a
 * callback that launches the second step in the same scope and context.
 */
package com.intellij.platform.plugins.frontend.split.ui.pluginManager.action

import com.intellij.ide.plugins.newui.DefaultUiPluginManagerController
import com.intellij.ide.plugins.newui.PluginModelFacade
import com.intellij.ide.plugins.newui.PluginSource
import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.ide.plugins.newui.UiPluginManagerController
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.platform.pluginManager.frontend.BackendUiPluginManagerController
import com.intellij.platform.plugins.frontend.split.SplitPlugins
import com.intellij.platform.plugins.frontend.split.ui.pluginManager.CombinedPluginState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class AutoUninstallAction(
  private val pluginModelFacade: PluginModelFacade,
  private val pluginToUninstallModel: PluginUiModel,
) : UninstallPluginAction(
  pluginModelFacade,
  pluginToUninstallModel,
  controller = BackendUiPluginManagerController(),
  getUninstallActionText(PluginSource.BOTH, pluginToUninstallModel)
) {
  override fun actionPerformed(e: AnActionEvent) {
    // Passes true for checkForDependencies, while askConfirmation keeps its default of true.
    uninstallPlugin(pluginModelFacade, pluginToUninstallModel, true)
  }

  companion object {
    fun uninstallPlugin(
      pluginModelFacade: PluginModelFacade,
      pluginToUninstallModel: PluginUiModel,
      checkForDependencies: Boolean,
      askConfirmation: Boolean = true,
    ) {
      // When no split plugin is found, splitPlugin is null, so both IDs in the pairs below are
      // null.
      val splitPlugin = SplitPlugins.getSplitPlugin(pluginToUninstallModel.pluginId.idString)
      val coroutineScope = CombinedPluginState.instance.coroutineScope
      // ModalityState.any() lets these coroutines run even while a modal dialog is showing.
      val context = Dispatchers.EDT + ModalityState.any().asContextElement()

      // The side matching the selected model is uninstalled first, its counterpart afterwards
      var firstPlugin: Pair<String?, UiPluginManagerController> = splitPlugin?.clientCompatibleId to DefaultUiPluginManagerController
      var secondPlugin: Pair<String?, UiPluginManagerController> = splitPlugin?.backendCompatibleId to BackendUiPluginManagerController()
      // If the selected ID equals the client-compatible ID, the client pair stays first.
      // Otherwise, including when both IDs are null, the pairs swap and the backend pair goes
      // first.
      if (firstPlugin.first != pluginToUninstallModel.pluginId.idString) {
        val temp = firstPlugin
        firstPlugin = secondPlugin
        secondPlugin = temp
      }

      // Building this lambda launches nothing, so the second side is handled only once the first
      // step invokes the callback.
      val uninstallSecondPluginCallback: () -> Unit = { coroutineScope.launch(context) { uninstallSecondPlugin(secondPlugin, pluginToUninstallModel, pluginModelFacade) } }

      coroutineScope.launch(context) {
        uninstallFirstPlugin(firstPlugin, pluginToUninstallModel, pluginModelFacade, askConfirmation, checkForDependencies, uninstallSecondPluginCallback)
      }
    }
  }

}
