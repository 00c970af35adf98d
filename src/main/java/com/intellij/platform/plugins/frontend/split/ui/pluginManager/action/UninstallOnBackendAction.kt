/*
 * Binds the shared uninstall action to a freshly created BackendUiPluginManagerController. Its
 * label defaults to text derived from PluginSource.REMOTE and the model, and a caller can pass its
 * own message to replace it.
 */
package com.intellij.platform.plugins.frontend.split.ui.pluginManager.action

import com.intellij.ide.plugins.newui.PluginModelFacade
import com.intellij.ide.plugins.newui.PluginSource
import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.platform.pluginManager.frontend.BackendUiPluginManagerController
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class UninstallOnBackendAction(
  pluginModelFacade: PluginModelFacade,
  pluginToUninstallModel: PluginUiModel,
  message: String = getUninstallActionText(PluginSource.REMOTE, pluginToUninstallModel)
) : UninstallPluginAction(pluginModelFacade, pluginToUninstallModel, controller = BackendUiPluginManagerController(), message)
