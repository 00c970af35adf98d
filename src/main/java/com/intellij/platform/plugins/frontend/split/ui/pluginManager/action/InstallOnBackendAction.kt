/*
 * Offers an action, labelled from ClientPluginsBundle, that installs the given plugin model
 * through the backend controller. When triggered, it launches a coroutine in the shared
 * CombinedPluginState scope on the EDT. It passes loadModelAndInstall the model, a new
 * BackendUiPluginManagerController, the facade, the construction-time modality state and
 * PluginSource.REMOTE.
 */
package com.intellij.platform.plugins.frontend.split.ui.pluginManager.action

import com.intellij.ide.plugins.newui.PluginModelFacade
import com.intellij.ide.plugins.newui.PluginSource
import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.platform.pluginManager.frontend.BackendUiPluginManagerController
import com.intellij.platform.plugins.frontend.split.ClientPluginsBundle
import com.intellij.platform.plugins.frontend.split.ui.pluginManager.CombinedPluginState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class InstallOnBackendAction(
  private val pluginModelFacade: PluginModelFacade,
  private val pluginToInstallModel: PluginUiModel,
  private val modalityState: ModalityState
) : AnAction(
  ClientPluginsBundle.message("plugin.manager.install.on.host")
) {
  override fun actionPerformed(e: AnActionEvent) {
    val coroutineScope = CombinedPluginState.instance.coroutineScope
    // The same modality state fixed at construction serves both as this coroutine's context
    // element and as an argument below, so the dispatch and the install step share it.
    coroutineScope.launch(Dispatchers.EDT + modalityState.asContextElement()) {
      loadModelAndInstall(
        null,
        pluginToInstallModel,
        BackendUiPluginManagerController(),
        pluginModelFacade,
        modalityState,
        PluginSource.REMOTE
      )
    }
  }
}
