// Stand-in for the IDE host: the client's sync protocol; it asks through Messages and records the restarts.
package com.jetbrains.thinclient.pluginsSync

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import java.util.ResourceBundle

object ThinClientPluginsSyncBundle {
  fun message(key: String): String = ResourceBundle.getBundle("messages.ThinClientPluginsSyncBundle").getString(key)
}

object ThinClientPluginSyncProtocolHelper {
  /** The sides restarted, in order: "host" or "client". */
  val restarted: MutableList<String> = mutableListOf()

  fun askToRestartBackendAndFrontend(): Int = ask("plugins.sync.restart.both")

  fun askToRestartBackend(): Int = ask("plugins.sync.restart.host")

  fun askToRestartFrontend(): Int = ask("plugins.sync.restart.client")

  fun restartBackend(project: Project) {
    restarted += "host"
  }

  fun restartFrontend(project: Project) {
    restarted += "client"
  }

  private fun ask(key: String): Int =
    Messages.showYesNoDialog(ThinClientPluginsSyncBundle.message(key), ThinClientPluginsSyncBundle.message("plugins.sync.restart.title"))
}
