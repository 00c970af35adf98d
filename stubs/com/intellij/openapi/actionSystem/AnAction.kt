// Stand-in for the IDE host: an action with its text, performed by the host.
package com.intellij.openapi.actionSystem

abstract class AnAction(val templateText: String) {
  abstract fun actionPerformed(e: AnActionEvent)
}

class AnActionEvent
