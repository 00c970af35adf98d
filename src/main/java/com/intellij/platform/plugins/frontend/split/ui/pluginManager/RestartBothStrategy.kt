/*
 * A restart strategy that asks once about restarting both sides, then restarts the host and the
 * client in that order.
 */
package com.intellij.platform.plugins.frontend.split.ui.pluginManager

import com.intellij.openapi.project.Project
import com.jetbrains.thinclient.pluginsSync.ThinClientPluginSyncProtocolHelper
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
internal object RestartBothStrategy : RestartStrategy {
  override suspend fun askToRestart(): Boolean {
    return ThinClientPluginSyncProtocolHelper.askToRestartBackendAndFrontend().toDialogResult()
  }

  override suspend fun restart(project: Project) {
    // The host restarts before the client.
    RestartHostStrategy.restart(project)
    RestartClientStrategy.restart(project)
  }
}
