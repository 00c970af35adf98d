// Stand-in for the IDE host: with no screen, a yes/no question gets the reply its caller set beforehand.
package com.intellij.openapi.ui

object Messages {
  const val YES: Int = 0
  const val NO: Int = 1

  var reply: (message: String) -> Int = { NO }

  /**
   * Returns the preset reply and ignores the title, where the IDE shows a modal dialog.
   */
  fun showYesNoDialog(message: String, title: String): Int = reply(message)
}
