package com.intellij.platform.plugins.frontend.split.ui

import com.intellij.platform.plugins.frontend.split.PluginState
import com.intellij.platform.plugins.frontend.split.PluginSyncOffer

/** The dialog that offers to sync the client's and the host's plugins. */
class SyncPluginsDialog(val model: Model) {
  /**
   * The offer's diff holds both snapshots, and so both sides' icons.
   */
  class Model(val advice: PluginSyncOffer)

  /** A row of the dialog: a client plugin, or a host plugin. */
  class DisplayItem(val isClient: Boolean)
}

/**
 * state is null for a row with no plugin state. Loading its icon leaves the label's icon
 * unchanged.
 */
class PluginItemWithActions(val state: PluginState?)
