/*
 * Looks up a message by key in the ClientPluginsBundle resource bundle and fills its placeholders
 * with MessageFormat.
 */
package com.intellij.platform.plugins.frontend.split

import java.text.MessageFormat
import java.util.ResourceBundle

object ClientPluginsBundle {
  fun message(key: String, vararg params: Any): String =
    MessageFormat.format(ResourceBundle.getBundle("messages.ClientPluginsBundle").getString(key), *params)
}
