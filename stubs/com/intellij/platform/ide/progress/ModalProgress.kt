// Stand-in for the IDE host: a modal progress runs its block to the end and returns its value.
package com.intellij.platform.ide.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

object ModalTaskOwner {
  fun guess(): ModalTaskOwner = this
}

/**
 * Ignores the owner and title and shows no progress dialog, unlike the IDE's.
 */
fun <T> runWithModalProgressBlocking(owner: ModalTaskOwner, title: String, action: suspend CoroutineScope.() -> T): T =
  runBlocking(block = action)
