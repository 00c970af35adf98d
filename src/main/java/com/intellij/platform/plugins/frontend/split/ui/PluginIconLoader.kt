/*
 * Picks the client or host snapshot of the dialog's plugin diff, loads the plugin's icon from it
 * and sets that icon on the label on the EDT.
 */
package com.intellij.platform.plugins.frontend.split.ui

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import javax.swing.JLabel

internal suspend fun SyncPluginsDialog.loadPluginIcon(
  item: PluginItemWithActions,
  displayItem: SyncPluginsDialog.DisplayItem,
  isDisabled: Boolean,
  iconLabel: JLabel,
) {
  // Without a state header, or if loadIcon returns null, nothing is loaded and the label keeps its
  // current icon.
  val header = item.state?.header ?: return
  // Client plugins come from the left side of the diff, host plugins from the right
  val snapshot = if (displayItem.isClient) {
    model.advice.pluginDiff.left
  } else {
    model.advice.pluginDiff.right
  }
  val icon = snapshot.loadIcon(header, isDisabled) ?: return
  // ModalityState.any() lets this Swing update run even while a modal dialog is showing.
  withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
    iconLabel.icon = icon
  }
}
