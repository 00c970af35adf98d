/*
 * Decides which install and uninstall buttons the plugin details page shows, from a
 * PluginStatusContext. The context holds each side's installation state, availability, bundled
 * info, deleted state and compatibility, and the small predicates at the top of the file read it.
 * PrimarySideInstallStrategy orders the two sides with its primary first. Its main button
 * uninstalls once either side has the plugin; otherwise it installs on the first installable side
 * through that side's controller. Its extra actions offer each side's own install or uninstall.
 * SplitPluginInstallStrategy installs or uninstalls both halves as one and offers no extra
 * actions.
 */
package com.intellij.platform.plugins.frontend.split.ui.pluginManager

import com.intellij.ide.plugins.newui.DefaultUiPluginManagerController
import com.intellij.ide.plugins.newui.PluginInstallationState
import com.intellij.ide.plugins.newui.PluginModelFacade
import com.intellij.ide.plugins.newui.PluginSource
import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.ide.plugins.newui.includes
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ModalityState
import com.intellij.platform.pluginManager.frontend.BackendUiPluginManagerController
import com.intellij.platform.plugins.frontend.split.ClientPluginsBundle
import com.intellij.platform.plugins.frontend.split.ProductModeCompatibility
import com.intellij.platform.plugins.frontend.split.ui.pluginManager.FrontendPluginManagerCustomizer.PluginStatusContext
import com.intellij.platform.plugins.frontend.split.ui.pluginManager.action.AutoUninstallAction
import com.intellij.platform.plugins.frontend.split.ui.pluginManager.action.InstallOnBackendAction
import com.intellij.platform.plugins.frontend.split.ui.pluginManager.action.InstallOnFrontendAction
import com.intellij.platform.plugins.frontend.split.ui.pluginManager.action.UninstallOnBackendAction
import com.intellij.platform.plugins.frontend.split.ui.pluginManager.action.UninstallOnFrontendAction
import com.intellij.platform.plugins.frontend.split.ui.pluginManager.action.installOnBothSides
import com.intellij.platform.plugins.frontend.split.ui.pluginManager.action.installPlugin

/**
 * True only when both sides offer the plugin, as reported by the availability lookup.
 */
internal fun PluginStatusContext.canBeInstalledToBothSides(): Boolean = pluginAvailability == PluginSource.BOTH

/**
 * Reads the client's status for a side whose isLocal holds, else the host's. Only INSTALLED
 * counts, so a plugin uninstalled pending restart reads as not installed.
 */
private fun PluginStatusContext.isInstalled(side: PluginSource): Boolean =
  (if (side.isLocal) localStatus else remoteStatus) == PluginInstallationState.INSTALLED

/**
 * Bundled info is kept per side, so a plugin can be bundled on the host and not on the client.
 */
private fun PluginStatusContext.isBundled(side: PluginSource): Boolean =
  if (side.isLocal) pluginBundledInfo.local else pluginBundledInfo.remote

/** Offered there, not incompatible there, and not uninstalled there pending restart. */
private fun PluginStatusContext.isInstallable(side: PluginSource): Boolean =
  pluginAvailability.includes(side) &&
  (if (side.isLocal) pluginCompatibility.client else pluginCompatibility.backend) != ProductModeCompatibility.INCOMPATIBLE &&
  !pluginDeletedState.includes(side)

/**
 * Builds an action labeled with the bundle's install text that runs perform when triggered; the
 * strategies pass their install calls through it.
 */
private fun installAction(perform: () -> Unit): AnAction = object : AnAction(ClientPluginsBundle.message("plugin.manager.install")) {
  override fun actionPerformed(e: AnActionEvent) = perform()
}

/** Installs on the [primary] side first, and offers each side's own install and uninstall. */
internal abstract class PrimarySideInstallStrategy(
  private val pluginModelFacade: PluginModelFacade,
  private val pluginToInstallModel: PluginUiModel,
  private val modalityState: ModalityState,
  primary: PluginSource,
) : PluginInstallationStrategy {
  /**
   * Primary side first, then the other; for example REMOTE gives REMOTE then LOCAL. This order
   * picks the side the main button installs on and orders the extra actions.
   */
  private val sides = listOf(primary, if (primary == PluginSource.LOCAL) PluginSource.REMOTE else PluginSource.LOCAL)

  override fun getMainAction(context: PluginStatusContext): MainButtonCustomizationModel {
    val installedSides = sides.filter { context.isInstalled(it) }
    if (installedSides.isNotEmpty()) {
      // The uninstall is left out only when every installed side has the plugin bundled. For
      // example, bundled on the host and installed plainly on the client still gives an uninstall.
      val uninstall = if (installedSides.all { context.isBundled(it) }) null else AutoUninstallAction(pluginModelFacade, pluginToInstallModel)
      return MainButtonCustomizationModel(uninstall)
    }
    // With nothing installed, the first installable side in primary-first order wins; if neither
    // side is installable, the model carries no action.
    val side = sides.firstOrNull { context.isInstallable(it) } ?: return MainButtonCustomizationModel(null)
    // LOCAL installs through the client's controller; any other side goes through a new backend
    // controller.
    val controller = if (side == PluginSource.LOCAL) DefaultUiPluginManagerController else BackendUiPluginManagerController()
    return MainButtonCustomizationModel(installAction { installPlugin(pluginToInstallModel, modalityState, controller, pluginModelFacade) })
  }

  /**
   * Gives at most one action per side, in primary-first order: an uninstall where installed and
   * not bundled, an install where installable, and nothing otherwise.
   */
  override fun getAdditionalActions(context: PluginStatusContext): List<AnAction> = sides.mapNotNull { side ->
    val isLocal = side == PluginSource.LOCAL
    when {
      // The installed check comes first, so an installed side never offers an install, even when
      // it is also installable.
      context.isInstalled(side) -> when {
        context.isBundled(side) -> null
        isLocal -> UninstallOnFrontendAction(pluginModelFacade, pluginToInstallModel)
        else -> UninstallOnBackendAction(pluginModelFacade, pluginToInstallModel)
      }
      !context.isInstallable(side) -> null
      isLocal -> InstallOnFrontendAction(pluginModelFacade, pluginToInstallModel, modalityState)
      else -> InstallOnBackendAction(pluginModelFacade, pluginToInstallModel, modalityState)
    }
  }
}

/**
 * The host side is primary here.
 */
internal class BackendFirstInstallStrategy(pluginModelFacade: PluginModelFacade, pluginToInstallModel: PluginUiModel, modalityState: ModalityState) :
  PrimarySideInstallStrategy(pluginModelFacade, pluginToInstallModel, modalityState, PluginSource.REMOTE)

/**
 * The client side is primary here.
 */
internal class FrontendFirstInstallStrategy(pluginModelFacade: PluginModelFacade, pluginToInstallModel: PluginUiModel, modalityState: ModalityState) :
  PrimarySideInstallStrategy(pluginModelFacade, pluginToInstallModel, modalityState, PluginSource.LOCAL)

/** A split plugin: its halves are installed and uninstalled together. */
internal class SplitPluginInstallStrategy(
  private val pluginModelFacade: PluginModelFacade,
  private val pluginToInstallModel: PluginUiModel,
  private val modalityState: ModalityState,
) : PluginInstallationStrategy {
  /**
   * Unlike the primary-side strategy, this choice reads only the installed states. Either half
   * being installed makes the main button the automatic uninstall.
   */
  override fun getMainAction(context: PluginStatusContext): MainButtonCustomizationModel = MainButtonCustomizationModel(
    if (context.isInstalled(PluginSource.LOCAL) || context.isInstalled(PluginSource.REMOTE)) {
      AutoUninstallAction(pluginModelFacade, pluginToInstallModel)
    }
    else {
      installAction { installOnBothSides(pluginModelFacade, pluginToInstallModel, modalityState) }
    }
  )

  /**
   * No per-side actions, so a half cannot be installed or removed alone from here.
   */
  override fun getAdditionalActions(context: PluginStatusContext): List<AnAction> = emptyList()
}
