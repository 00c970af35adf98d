/*
 * Works out which main button and extra actions the plugin manager offers for one plugin, based on
 * that plugin's combined state on the local and remote sides. Both overrides run the same two
 * steps, each inside its own blocking modal progress. First getPluginStatus builds a
 * PluginStatusContext, then PluginInstallationStrategy.getStrategy picks a strategy from that
 * context, and only then is the strategy asked for its button or actions. Nothing is cached
 * between calls, so every calculation reads the state from CombinedPluginState again.
 */
package com.intellij.platform.plugins.frontend.split.ui.pluginManager

import com.intellij.ide.plugins.newui.PluginInstallationState
import com.intellij.ide.plugins.newui.PluginManagerCustomizer
import com.intellij.ide.plugins.newui.PluginModelFacade
import com.intellij.ide.plugins.newui.PluginSource
import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.ide.progress.ModalTaskOwner
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.platform.plugins.frontend.split.PluginProductModeCompatibility
import com.intellij.platform.plugins.frontend.split.SplitPlugins
import com.jetbrains.thinclient.pluginsSync.ThinClientPluginsSyncBundle

/**
 * Only used for the debug dump in getPluginStatus.
 */
private val LOG = Logger.getInstance(FrontendPluginManagerCustomizer::class.java)

public class FrontendPluginManagerCustomizer : PluginManagerCustomizer() {
  override fun calculateMainActionCustomizationModel(
    pluginModelFacade: PluginModelFacade,
    pluginModel: PluginUiModel,
    installedDescriptorForMarketplace: PluginUiModel?,
    modalityState: ModalityState,
  ): MainButtonCustomizationModel? {
    // runWithModalProgressBlocking blocks the caller until the suspend block finishes and shows a
    // modal progress titled from the bundle. The status has to exist before the next step, because
    // getStrategy reads it.
    val status = runWithModalProgressBlocking(
      ModalTaskOwner.guess(),
      ThinClientPluginsSyncBundle.message("plugins.sync.getting.plugin.status.title")
    ) {
      getPluginStatus(pluginModel, installedDescriptorForMarketplace)
    }

    val strategy: PluginInstallationStrategy = runWithModalProgressBlocking(
      ModalTaskOwner.guess(),
      ThinClientPluginsSyncBundle.message("plugins.sync.getting.installation.strategy.title")
    ) {
      PluginInstallationStrategy.getStrategy(status, pluginModelFacade, pluginModel, modalityState)
    }

    return strategy.getMainAction(status)
  }

  // Takes the same status-then-strategy path as the main action but repeats both lookups, so the
  // two overrides can see different state if it changes between calls.
  override fun calculateAdditionalActionsCustomizationModel(
    pluginModelFacade: PluginModelFacade,
    pluginModel: PluginUiModel,
    installedDescriptorForMarketplace: PluginUiModel?,
    modalityState: ModalityState,
  ): List<AnAction> {
    val status = runWithModalProgressBlocking(
      ModalTaskOwner.guess(),
      ThinClientPluginsSyncBundle.message("plugins.sync.getting.plugin.status.title")
    ) {
      getPluginStatus(pluginModel, installedDescriptorForMarketplace)
    }

    val strategy: PluginInstallationStrategy = runWithModalProgressBlocking(
      ModalTaskOwner.guess(),
      ThinClientPluginsSyncBundle.message("plugins.sync.getting.installation.strategy.title")
    ) {
      PluginInstallationStrategy.getStrategy(status, pluginModelFacade, pluginModel, modalityState)
    }

    return strategy.getAdditionalActions(status)
  }

  // A snapshot of one plugin's state for both sides. localStatus and remoteStatus are null when
  // CombinedPluginState returns no state for the plugin id.
  public class PluginStatusContext(
    public val localStatus: PluginInstallationState?,
    public val remoteStatus: PluginInstallationState?,
    public val pluginAvailability: PluginSource,
    public val pluginDeletedState: PluginSource,
    public val pluginCompatibility: PluginProductModeCompatibility,
    public val splitPlugin: SplitPlugins.SplitPlugin?,
    public val splitPluginSource: PluginSource?,
    public val pluginBundledInfo: CombinedResult<Boolean>,
  ) {
    /**
     * Simply exposes splitPluginSource, so the target is null for any plugin that SplitPlugins
     * does not report as split.
     */
    public fun determineInstallationTarget(): PluginSource? = splitPluginSource
  }
}

/**
 * Prefers the installed descriptor's id over the shown model's id. When no bundled info exists,
 * the result is CombinedResult(false, false), which means the plugin counts as bundled on neither
 * side.
 */
internal fun getPluginBundledInfo(pluginModel: PluginUiModel, installedDescriptorForMarketplace: PluginUiModel?): CombinedResult<Boolean> {
  val mergedPluginModel = installedDescriptorForMarketplace ?: pluginModel
  return CombinedPluginState.getInstance().getBundledInfo(mergedPluginModel.pluginId)
           ?.let { CombinedResult(it.isLocal, it.isRemote) }
         ?: CombinedResult(false, false)
}

/**
 * Collects every field of the context from CombinedPluginState and SplitPlugins. It suspends,
 * which is why callers run it inside a modal progress.
 */
internal suspend fun getPluginStatus(pluginModel: PluginUiModel, installedDescriptorForMarketplace: PluginUiModel? = null): FrontendPluginManagerCustomizer.PluginStatusContext {
  val combinedPluginState = CombinedPluginState.getInstance()
  val status = combinedPluginState.getPluginState(pluginModel.pluginId)
  val pluginAvailability = combinedPluginState.getOrComputePluginAvailability(pluginModel)
  val pluginDeletedState = combinedPluginState.getPluginDeletedState(pluginModel.pluginId)
  val pairedPluginCompatibility = combinedPluginState.getPluginCompatibility(pluginModel.pluginId)

  LOG.debug(
    "Plugin status for ${pluginModel.pluginId}: $status, availability: $pluginAvailability, deleted state: $pluginDeletedState, " +
    "compatibility client: ${pairedPluginCompatibility.client} compatibility backend: ${pairedPluginCompatibility.backend}"
  )

  val splitPlugin = SplitPlugins.getSplitPlugin(pluginModel.pluginId.idString)
  // If the matched pair's clientCompatibleId equals this plugin's id, this plugin is the client
  // half and maps to LOCAL. Any other id, such as the pair's other half, maps to REMOTE.
  val splitPluginSource = splitPlugin?.let {
    if (it.clientCompatibleId == pluginModel.pluginId.idString) PluginSource.LOCAL else PluginSource.REMOTE
  }

  // Unlike the lookups above, which use pluginModel's id, this uses
  // installedDescriptorForMarketplace when it is given.
  val pluginBundledInfo = getPluginBundledInfo(pluginModel, installedDescriptorForMarketplace)

  return FrontendPluginManagerCustomizer.PluginStatusContext(
    localStatus = status?.local,
    remoteStatus = status?.remote,
    pluginAvailability = pluginAvailability,
    pluginDeletedState = pluginDeletedState,
    pluginCompatibility = pairedPluginCompatibility,
    splitPlugin = splitPlugin,
    splitPluginSource = splitPluginSource,
    pluginBundledInfo = pluginBundledInfo,
  )
}
