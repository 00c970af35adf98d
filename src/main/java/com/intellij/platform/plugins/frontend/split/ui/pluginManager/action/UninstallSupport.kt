package com.intellij.platform.plugins.frontend.split.ui.pluginManager.action

import com.intellij.ide.plugins.newui.PluginModelFacade
import com.intellij.ide.plugins.newui.PluginSource
import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.ide.plugins.newui.UiPluginManagerController
import com.intellij.openapi.ui.Messages
import com.intellij.platform.plugins.frontend.split.ClientPluginsBundle

/** The uninstall label for the client (LOCAL), the host (REMOTE) or both sides. */
fun getUninstallActionText(source: PluginSource, model: PluginUiModel): String = ClientPluginsBundle.message(
  when (source) {
    // Side-specific labels. Any other source, such as BOTH or NONE, gets the plain label.
    PluginSource.LOCAL -> "plugin.manager.uninstall.from.client"
    PluginSource.REMOTE -> "plugin.manager.uninstall.from.host"
    else -> "plugin.manager.uninstall"
  }
)

/** Uninstalls the plugin on the controller's side. */
fun uninstallPlugin(pluginModelFacade: PluginModelFacade, pluginToUninstallModel: PluginUiModel, controller: UiPluginManagerController) {
  // The controller decides which side the facade uninstalls from.
  pluginModelFacade.uninstallPlugin(pluginToUninstallModel, controller)
}

/** The plugin installed on the controller's side under [id], or under the selected model's id when [id] is null. */
private fun UiPluginManagerController.installedModel(id: String?, model: PluginUiModel): PluginUiModel? {
  // A null id falls back to the selected model's own id.
  val pluginId = id ?: model.pluginId.idString
  // The model to uninstall is the installed one on this side. The selected model may be the other
  // side's half or a repository entry.
  return getInstalledPlugins().firstOrNull { it.pluginId.idString == pluginId }
}

/**
 * The first step of an uninstall of both sides. A "no" to the confirmation, or to the question about
 * the plugins that depend on it on this side, ends the whole uninstall; otherwise the plugin is
 * uninstalled on this side if it is installed here, and [uninstallSecondPluginCallback] is called.
 */
internal fun uninstallFirstPlugin(
  firstPlugin: Pair<String?, UiPluginManagerController>,
  pluginToUninstallModel: PluginUiModel,
  pluginModelFacade: PluginModelFacade,
  askConfirmation: Boolean,
  checkForDependencies: Boolean,
  uninstallSecondPluginCallback: () -> Unit,
) {
  val (id, controller) = firstPlugin
  val title = ClientPluginsBundle.message("plugin.manager.uninstall.title")
  val name = pluginToUninstallModel.name
  // A no returns before the callback, so the second side stays untouched.
  if (askConfirmation &&
      Messages.showYesNoDialog(ClientPluginsBundle.message("plugin.manager.uninstall.confirmation", name), title) != Messages.YES) {
    return
  }
  val pluginId = id ?: pluginToUninstallModel.pluginId.idString
  if (checkForDependencies) {
    // Dependents are looked for only on this side, under this side's id. For example, a client
    // plugin depending on split.viewer.client triggers the question.
    val dependents = controller.getInstalledPlugins().filter { pluginId in it.dependencyIds }
    if (dependents.isNotEmpty() &&
        Messages.showYesNoDialog(ClientPluginsBundle.message("plugin.manager.uninstall.dependents", name, dependents.joinToString { it.name }),
                                 title) != Messages.YES) {
      return
    }
  }
  // If the plugin is not installed here, nothing happens on this side, but the second side is
  // still handled.
  controller.installedModel(id, pluginToUninstallModel)?.let { uninstallPlugin(pluginModelFacade, it, controller) }
  // Called after this side is handled, so this side is always uninstalled first.
  uninstallSecondPluginCallback()
}

/** The second step: uninstalls the counterpart on its side if it is installed there, with no questions. */
internal fun uninstallSecondPlugin(
  secondPlugin: Pair<String?, UiPluginManagerController>,
  pluginToUninstallModel: PluginUiModel,
  pluginModelFacade: PluginModelFacade,
) {
  val (id, controller) = secondPlugin
  // No questions here, because consent was given in the first step.
  controller.installedModel(id, pluginToUninstallModel)?.let { uninstallPlugin(pluginModelFacade, it, controller) }
}
