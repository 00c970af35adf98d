/*
 * Binds the shared uninstall action to the local DefaultUiPluginManagerController. Its label
 * defaults to text derived from PluginSource.LOCAL and the model, and a caller may supply a
 * different message.
 */
package com.intellij.platform.plugins.frontend.split.ui.pluginManager.action

import com.intellij.ide.plugins.newui.DefaultUiPluginManagerController
import com.intellij.ide.plugins.newui.PluginModelFacade
import com.intellij.ide.plugins.newui.PluginSource
import com.intellij.ide.plugins.newui.PluginUiModel
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class UninstallOnFrontendAction(
  pluginModelFacade: PluginModelFacade,
  pluginToUninstallModel: PluginUiModel,
  message: String = getUninstallActionText(PluginSource.LOCAL, pluginToUninstallModel)
) : UninstallPluginAction(pluginModelFacade, pluginToUninstallModel, controller = DefaultUiPluginManagerController, message)
