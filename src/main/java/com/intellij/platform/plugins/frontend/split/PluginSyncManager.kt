/*
 * Plugin sync is on only when its registry flag is set.
 */
package com.intellij.platform.plugins.frontend.split

import com.intellij.openapi.util.registry.Registry

object PluginSyncManager {
  fun isPluginSyncEnabled(): Boolean = Registry.`is`("reworked.plugin.manager.sync.plugins")
}
