/*
 * Installs a plugin from the plugin manager UI, either through one controller or on both the local
 * and backend sides of a split plugin. Each entry point launches a coroutine in the shared
 * CombinedPluginState scope on the EDT under the caller's modality. It resolves the model to
 * install through getOrLoadModel and then passes it to PluginModelFacade.installOrUpdatePlugin. In
 * installOnBothSides, the side matching the requested id installs first, and the other side runs
 * only if the first returned a non-null result.
 */
package com.intellij.platform.plugins.frontend.split.ui.pluginManager.action

import com.intellij.ide.plugins.marketplace.InstallPluginResult
import com.intellij.ide.plugins.newui.DefaultUiPluginManagerController
import com.intellij.ide.plugins.newui.PluginModelFacade
import com.intellij.ide.plugins.newui.PluginSource
import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.ide.plugins.newui.UiPluginManagerController
import com.intellij.ide.plugins.newui.includes
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.extensions.PluginId
import com.intellij.platform.pluginManager.frontend.BackendUiPluginManagerController
import com.intellij.platform.plugins.frontend.split.SplitPlugins
import com.intellij.platform.plugins.frontend.split.ui.pluginManager.CombinedPluginState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun installPlugin(
  modelToInstall: PluginUiModel,
  modalityState: ModalityState,
  controller: UiPluginManagerController,
  facade: PluginModelFacade
) {
  val cs = CombinedPluginState.getInstance().coroutineScope
  // Adding the modality context element makes the facade's UI work run under the caller's modality
  // state rather than the default one.
  cs.launch(Dispatchers.EDT + modalityState.asContextElement()) {
    // With a null pluginId, getOrLoadModel can only swap in a custom-repository match for
    // controller.target, and it never returns null on that path, so the elvis fallback to the
    // original model is a guard.
    val installedModel = getOrLoadModel(
      pluginId = null,
      pluginToInstallModel = modelToInstall,
      controller = controller,
      source = controller.target
    ) ?: modelToInstall

    val result = facade.installOrUpdatePlugin(
      parentComponent = null,
      model = installedModel,
      updateDescriptor = null,
      modalityState = modalityState,
      controller = controller,
    )

    // A dynamic UI plugin installed through the backend is also installed locally
    if (result?.dynamicUiPlugin == true && controller is BackendUiPluginManagerController) {
      facade.installOrUpdatePlugin(
        parentComponent = null,
        model = installedModel,
        updateDescriptor = null,
        modalityState = modalityState,
        controller = DefaultUiPluginManagerController,
      )
    }
  }
}

fun installOnBothSides(pluginModelFacade: PluginModelFacade, pluginToInstallModel: PluginUiModel, modalityState: ModalityState) {
  // splitPlugin is null for ids without a split counterpart; both installers then pass a null id,
  // so each side keeps the given model or a custom-repository match for its source.
  val splitPlugin = SplitPlugins.getSplitPlugin(pluginToInstallModel.pluginId.idString)
  val cs = CombinedPluginState.getInstance().coroutineScope
  val localInstaller: suspend () -> InstallPluginResult? = {
    loadModelAndInstall(splitPlugin?.clientCompatibleId,
                        pluginToInstallModel,
                        DefaultUiPluginManagerController,
                        pluginModelFacade,
                        modalityState,
                        PluginSource.LOCAL)
  }
  val remoteInstaller: suspend () -> InstallPluginResult? = {
    loadModelAndInstall(splitPlugin?.backendCompatibleId,
                        pluginToInstallModel,
                        BackendUiPluginManagerController(),
                        pluginModelFacade,
                        modalityState,
                        PluginSource.REMOTE)
  }
  cs.launch(Dispatchers.EDT + modalityState.asContextElement()) {
    // For example, when the requested id equals clientCompatibleId, the local side installs first
    // and the backend follows with backendCompatibleId; every other case, including a null
    // splitPlugin, starts with the backend.
    if (pluginToInstallModel.pluginId.idString == splitPlugin?.clientCompatibleId) {
      // A null result from the first side ends the coroutine, so the second side is not attempted.
      if (localInstaller() == null) {
        return@launch
      }
      remoteInstaller()
    }
    else {
      if (remoteInstaller() == null) {
        return@launch
      }
      localInstaller()
    }
  }
}

internal suspend fun loadModelAndInstall(
  splitPluginId: String?,
  pluginToInstallModel: PluginUiModel,
  controller: UiPluginManagerController,
  pluginModelFacade: PluginModelFacade,
  modalityState: ModalityState,
  source: PluginSource,
): InstallPluginResult? {
  val modelToInstall = getOrLoadModel(splitPluginId, pluginToInstallModel, controller, source)

  // A null model arises only when a descriptor loaded by a different id is not found, and the
  // caller then sees null as a stop signal.
  if (modelToInstall == null) {
    return null
  }

  return pluginModelFacade.installOrUpdatePlugin(null, modelToInstall, null, modalityState, controller)
}

private suspend fun getOrLoadModel(
  pluginId: String?,
  pluginToInstallModel: PluginUiModel,
  controller: UiPluginManagerController,
  source: PluginSource,
): PluginUiModel? {
  val originalPluginId = pluginToInstallModel.pluginId.idString
  // Without an alternate id, a model whose source does not include the target side is looked up in
  // the custom repositories, falling back to the given model.
  if (pluginId == null && !pluginToInstallModel.source.includes(source)) {
    return loadModelFromCustomRepo(originalPluginId, source) ?: pluginToInstallModel
  }
  else {
    // A distinct split id loads that plugin's descriptor through the controller on the IO
    // dispatcher, and this lookup may yield null.
    if (pluginId != null && pluginId != originalPluginId) {
      return withContext(Dispatchers.IO) {
        controller.loadDescriptorById(PluginId.getId(pluginId))
      }
    }
    else return pluginToInstallModel
  }
}

private fun loadModelFromCustomRepo(pluginId: String, pluginSource: PluginSource): PluginUiModel? {
  // The first repository in the map's iteration order that holds a plugin with this id and a
  // matching source wins.
  return CombinedPluginState.getInstance().getCustomRepoPluginsMap().values.firstNotNullOfOrNull { plugins ->
    plugins.firstOrNull { plugin ->
      plugin.pluginId.idString == pluginId && plugin.source.includes(pluginSource)
    }
  }
}
