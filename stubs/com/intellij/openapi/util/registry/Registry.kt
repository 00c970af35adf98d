// Stand-in for the IDE host: a registry key is the boolean system property of that name.
package com.intellij.openapi.util.registry

object Registry {
  fun `is`(key: String): Boolean = java.lang.Boolean.getBoolean(key)
}
