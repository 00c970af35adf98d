// Stand-in for the IDE host: a plugin's id, equal by its string.
package com.intellij.openapi.extensions

data class PluginId(val idString: String) {
  override fun toString(): String = idString

  companion object {
    fun getId(idString: String): PluginId = PluginId(idString)
  }
}
