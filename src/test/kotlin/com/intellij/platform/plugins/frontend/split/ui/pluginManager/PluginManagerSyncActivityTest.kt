/*
 * Runs the startup sync activity, the paired-plugin enforcer and the combined plugin state against
 * in-memory client and host controllers. setUp overlaps the two repository lists and turns on
 * auto-update and the first two registry keys. It also leaves a split plugin half-done: the client
 * half is installed, and the host half is only offered by the host.
 */
package com.intellij.platform.plugins.frontend.split.ui.pluginManager

import com.intellij.ide.plugins.newui.PluginInstallationState
import com.intellij.ide.plugins.newui.PluginSource
import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.updateSettings.impl.UpdateSettings
import com.intellij.platform.pluginManager.shared.rpc.PluginManagerApi
import com.intellij.platform.plugins.frontend.split.PairedPluginStateEnforcer
import com.intellij.platform.plugins.frontend.split.ProductModeCompatibility
import com.intellij.platform.plugins.frontend.split.client
import com.intellij.platform.plugins.frontend.split.host
import com.intellij.platform.plugins.frontend.split.installedIds
import com.intellij.platform.plugins.frontend.split.registryKeys
import com.intellij.platform.plugins.frontend.split.resetHost
import kotlinx.coroutines.runBlocking
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PluginManagerSyncActivityTest {
  private val api = PluginManagerApi.getInstance()
  private val settings = UpdateSettings.getInstance()

  @BeforeTest
  fun setUp() {
    resetHost()
    settings.storedPluginHosts += listOf("https://a.test", "https://b.test")
    settings.isPluginsAutoUpdateEnabled = true
    api.customRepositories += listOf("https://b.test", "https://c.test")
    client.installed += PluginUiModel("split.viewer.client")
    host.repository += PluginUiModel("split.viewer.host")
    System.setProperty(registryKeys[0], "true")
    System.setProperty(registryKeys[1], "true")
  }

  @Test
  fun `startup merges the custom repositories, pushes auto-update and installs the missing split half`() = runBlocking {
    PluginManagerSyncActivity().execute(Project())

    // The host's order wins. Starting from the host's [b, c], adding the client's [a, b] appends
    // only a, which is what the stub's updateCustomRepositories returns. The client's list must
    // then equal the host's.
    val merged = listOf("https://b.test", "https://c.test", "https://a.test")
    assertEquals(merged, settings.storedPluginHosts)
    assertEquals(merged, api.customRepositories)
    assertTrue(api.isPluginsAutoUpdateEnabled)
    // The client half is installed and the host repository offers the host half, so startup
    // installs that half on the host.
    assertEquals(listOf("split.viewer.host"), host.installedIds())
  }

  @Test
  fun `with plugin sync on, startup stops after the settings`() = runBlocking {
    // The third registry key turns plugin sync on: auto-update is still pushed, but no half gets
    // installed.
    System.setProperty(registryKeys[2], "true")
    PluginManagerSyncActivity().execute(Project())

    assertTrue(api.isPluginsAutoUpdateEnabled)
    assertEquals(emptyList(), host.installedIds())
  }

  @Test
  fun `the enforcer installs the client half only where it is offered`() {
    // Reverses setUp, so only the host half is installed. No client repository offers the client
    // half yet, so the first enforce call installs nothing.
    client.installed.clear()
    host.installed += PluginUiModel("split.viewer.host")
    PairedPluginStateEnforcer.enforceMismatchedPlugins(Project())
    assertEquals(emptyList(), client.installedIds())

    client.repository += PluginUiModel("split.viewer.client")
    PairedPluginStateEnforcer.enforceMismatchedPlugins(Project())
    assertEquals(listOf("split.viewer.client"), client.installedIds())
  }

  @Test
  fun `the combined state reads both sides, and a split plugin by each side's own half`() {
    client.installed.clear()
    client.installed += PluginUiModel("lib", isBundled = true)
    host.installed += PluginUiModel("lib")
    host.uninstalled += PluginId.getId("gone")
    client.repository += PluginUiModel("split.viewer.client")
    client.customRepositories["https://r.test"] = listOf(PluginUiModel("from.client"))
    host.customRepositories["https://r.test"] = listOf(PluginUiModel("from.host"))
    val state = CombinedPluginState.getInstance()
    state.updateAll()

    // lib is installed on both sides, so both parts of the result read INSTALLED. An id that
    // neither side knows gives null.
    assertEquals(CombinedResult(PluginInstallationState.INSTALLED, PluginInstallationState.INSTALLED), state.getPluginState(PluginId.getId("lib")))
    assertNull(state.getPluginState(PluginId.getId("nothing")))
    // gone is uninstalled only on the host and lib is bundled only on the client, so each of them
    // reports just that one side.
    assertEquals(PluginSource.REMOTE, state.getPluginDeletedState(PluginId.getId("gone")))
    assertEquals(PluginSource.LOCAL, state.getBundledInfo(PluginId.getId("lib")))
    assertNull(state.getBundledInfo(PluginId.getId("gone")))
    assertEquals(listOf("from.client", "from.host"), state.getCustomRepoPluginsMap().getValue("https://r.test").map { it.name })

    val hostHalf = PluginUiModel("split.viewer.host")
    assertEquals(ProductModeCompatibility.UNKNOWN, state.getPluginCompatibility(hostHalf.pluginId).client)
    // Each side offers only its own half, yet the host half counts as available on both. The
    // answer is cached: clearing the host repository changes nothing until updateAll recomputes
    // it.
    assertEquals(PluginSource.BOTH, state.getOrComputePluginAvailability(hostHalf))
    host.repository.clear()
    assertEquals(PluginSource.BOTH, state.getOrComputePluginAvailability(hostHalf))
    state.updateAll()
    assertEquals(PluginSource.LOCAL, state.getOrComputePluginAvailability(hostHalf))
  }
}
