/*
 * Checks that each askToRestart call asks one yes/no question, with YES giving true and NO giving
 * false. Also checks that restart restarts the host before the client.
 */
package com.intellij.platform.plugins.frontend.split.ui.pluginManager

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.jetbrains.thinclient.pluginsSync.ThinClientPluginSyncProtocolHelper
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RestartBothStrategyTest {
  @Test
  fun `one question decides, then the host restarts before the client`() = runBlocking {
    var questions = 0
    Messages.reply = { questions++; Messages.YES }
    assertTrue(RestartBothStrategy.askToRestart())
    Messages.reply = { questions++; Messages.NO }
    assertFalse(RestartBothStrategy.askToRestart())
    // Two calls gave two questions, so each call asks exactly once.
    assertEquals(2, questions)

    // restarted is a process-wide list, so it is cleared before the restart is checked.
    ThinClientPluginSyncProtocolHelper.restarted.clear()
    RestartBothStrategy.restart(Project())
    assertEquals(listOf("host", "client"), ThinClientPluginSyncProtocolHelper.restarted)
  }
}
