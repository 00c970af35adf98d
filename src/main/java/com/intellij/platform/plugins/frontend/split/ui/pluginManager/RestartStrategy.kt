/*
 * Abstracts restarting one side after plugin changes: askToRestart asks the user and yields true
 * only on a yes, and restart performs the restart. The host and client objects forward both steps
 * to the thin-client sync protocol helper for the backend or the frontend.
 */
package com.intellij.platform.plugins.frontend.split.ui.pluginManager

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.jetbrains.thinclient.pluginsSync.ThinClientPluginSyncProtocolHelper

internal interface RestartStrategy {
  suspend fun askToRestart(): Boolean
  suspend fun restart(project: Project)
}

internal object RestartHostStrategy : RestartStrategy {
  override suspend fun askToRestart(): Boolean = ThinClientPluginSyncProtocolHelper.askToRestartBackend().toDialogResult()

  override suspend fun restart(project: Project) = ThinClientPluginSyncProtocolHelper.restartBackend(project)
}

internal object RestartClientStrategy : RestartStrategy {
  override suspend fun askToRestart(): Boolean = ThinClientPluginSyncProtocolHelper.askToRestartFrontend().toDialogResult()

  override suspend fun restart(project: Project) = ThinClientPluginSyncProtocolHelper.restartFrontend(project)
}

/** The answer to a restart question: restart or not. */
internal fun Int.toDialogResult(): Boolean = this == Messages.YES
