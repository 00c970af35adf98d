// Stand-in for the IDE host: plugin ids that the client imports from outside.
package com.intellij.remoteDev.pluginSync

object PluginManagerConstants {
  val externalIdsToImport: Set<String> = setOf("imported.keymap", "imported.theme")
}
