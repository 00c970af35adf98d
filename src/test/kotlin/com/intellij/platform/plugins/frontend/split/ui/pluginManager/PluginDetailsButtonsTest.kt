/*
 * Drives the frontend customizer's details buttons against in-memory client and host controllers,
 * performs the offered actions and checks which plugins each side ends up with. The cases are
 * host-first and client-first ordering, sides left out as incompatible or bundled, and installs
 * from a custom repository. Split plugins installed as a pair and the two-step automatic uninstall
 * are covered too. Each case starts from resetHost, and performing an action waits for the work it
 * launched.
 */
package com.intellij.platform.plugins.frontend.split.ui.pluginManager

import com.intellij.ide.plugins.marketplace.ModuleDependency
import com.intellij.ide.plugins.newui.PluginModelFacade
import com.intellij.ide.plugins.newui.PluginSource
import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.ide.plugins.newui.UiPluginManagerController
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.ui.Messages
import com.intellij.platform.pluginManager.frontend.BackendUiPluginManagerController
import com.intellij.platform.plugins.frontend.split.client
import com.intellij.platform.plugins.frontend.split.host
import com.intellij.platform.plugins.frontend.split.installedIds
import com.intellij.platform.plugins.frontend.split.resetHost
import com.intellij.platform.plugins.frontend.split.ui.pluginManager.action.AutoUninstallAction
import com.intellij.platform.plugins.frontend.split.ui.pluginManager.action.installOnBothSides
import com.intellij.platform.plugins.frontend.split.ui.pluginManager.action.installPlugin
import host.awaitLaunchedWork
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PluginDetailsButtonsTest {
  private val facade = PluginModelFacade()
  private val customizer = FrontendPluginManagerCustomizer()
  /**
   * Depends on the frontend module, so only the client is compatible.
   */
  private val uiTool = PluginUiModel("ui.tool", mainModuleDependencies = listOf(ModuleDependency("intellij.platform.frontend")))
  private val clientHalf = PluginUiModel("split.viewer.client")
  private val hostHalf = PluginUiModel("split.viewer.host")

  @BeforeTest
  fun setUp() = resetHost()

  /**
   * Puts the models in both sides' repositories, so they are available on both.
   */
  private fun offer(vararg models: PluginUiModel) {
    client.repository += models
    host.repository += models
  }

  /**
   * Null both when the customizer returns no model and when the model has no action.
   */
  private fun mainAction(model: PluginUiModel): AnAction? =
    customizer.calculateMainActionCustomizationModel(facade, model, null, ModalityState.any())?.action

  private fun additional(model: PluginUiModel): List<AnAction> =
    customizer.calculateAdditionalActionsCustomizationModel(facade, model, null, ModalityState.any())

  /**
   * Runs the action, then waits for the work it launched, so the controllers can be checked right
   * after.
   */
  private fun AnAction?.perform() {
    this!!.actionPerformed(AnActionEvent())
    awaitLaunchedWork()
  }

  @Test
  fun `backend first installs on the host, then offers each side's own install and uninstall`() {
    val lib = PluginUiModel("lib")
    offer(lib)
    // The host install is listed first, so lib is handled host first.
    assertEquals(listOf("Install on Host", "Install on Client"), additional(lib).map { it.templateText })

    // The main button installs on the host only; after that it becomes an uninstall.
    mainAction(lib).perform()
    assertEquals(listOf("lib"), host.installedIds())
    assertEquals(emptyList(), client.installedIds())
    assertEquals("Uninstall", mainAction(lib)?.templateText)

    // Index 1 is the client install; index 0 is now the host's uninstall.
    additional(lib)[1].perform()
    assertEquals(listOf("lib"), client.installedIds())
    val actions = additional(lib)
    assertEquals(listOf("Uninstall from Host", "Uninstall from Client"), actions.map { it.templateText })

    // The host's copy is now uninstalled pending restart, which makes the host not installable, so
    // only the client's uninstall remains.
    actions[0].perform()
    assertEquals(emptyList(), host.installedIds())
    assertEquals(listOf("Uninstall from Client"), additional(lib).map { it.templateText })
    // A plugin in no repository has no installable side, so the main button has no action.
    assertNull(mainAction(PluginUiModel("offered.nowhere")))
  }

  @Test
  fun `frontend first orders the client first, and an incompatible or bundled side is not offered`() {
    val theme = PluginUiModel("imported.theme")
    offer(theme, uiTool)
    assertEquals(listOf("Install on Client", "Install on Host"), additional(theme).map { it.templateText })
    mainAction(theme).perform()
    assertEquals(listOf("imported.theme"), client.installedIds())

    // The frontend dependency makes the host incompatible, so only the client install is offered.
    assertEquals(listOf("Install on Client"), additional(uiTool).map { it.templateText })
    mainAction(uiTool).perform()
    assertEquals(listOf("imported.theme", "ui.tool"), client.installedIds())
    assertEquals(emptyList(), host.installedIds())

    // vcs is bundled on the host but not on the client, so the main button still uninstalls and
    // only the client gets an uninstall action.
    host.installed += PluginUiModel("vcs", isBundled = true)
    client.installed += PluginUiModel("vcs")
    host.installed += PluginUiModel("bundled.only", isBundled = true)
    // updateAll reloads the bundled ids, which are cached from the last refresh.
    CombinedPluginState.instance.updateAll()
    assertEquals("Uninstall", mainAction(PluginUiModel("vcs"))?.templateText)
    assertEquals(listOf("Uninstall from Client"), additional(PluginUiModel("vcs")).map { it.templateText })
    // A plugin installed only as bundled gets neither a main action nor extra actions.
    assertNull(mainAction(PluginUiModel("bundled.only")))
    assertEquals(emptyList(), additional(PluginUiModel("bundled.only")))
  }

  @Test
  fun `a dynamic UI plugin installed on the host is installed on the client too`() {
    offer(uiTool)
    // Installing this frontend-dependent plugin on the host through the backend controller also
    // puts it on the client.
    installPlugin(uiTool, ModalityState.any(), BackendUiPluginManagerController(), facade)
    awaitLaunchedWork()
    assertEquals(listOf("ui.tool"), host.installedIds())
    assertEquals(listOf("ui.tool"), client.installedIds())
  }

  @Test
  fun `a side the model's source does not cover takes the plugin from a custom repository`() {
    val hostModel = PluginUiModel("lib", source = PluginSource.REMOTE)
    host.repository += hostModel
    // The client has lib only in a custom repository, as 2.0. The selected model's source covers
    // only the host, so the client install takes that copy.
    client.customRepositories["https://r.test"] = listOf(PluginUiModel("lib", version = "2.0", source = PluginSource.LOCAL))
    CombinedPluginState.instance.updateAll()

    additional(hostModel).single { it.templateText == "Install on Client" }.perform()
    assertEquals(listOf("2.0"), client.getInstalledPlugins().map { it.version })
  }

  @Test
  fun `a split plugin installs its halves together, the second only after the first succeeded`() {
    // Each half is offered only on its own side, and split plugins get no extra actions.
    client.repository += clientHalf
    host.repository += hostHalf
    assertEquals(emptyList(), additional(clientHalf))
    // One main action installs both halves.
    mainAction(clientHalf).perform()
    assertEquals(listOf("split.viewer.client"), client.installedIds())
    assertEquals(listOf("split.viewer.host"), host.installedIds())

    resetHost()
    client.repository += clientHalf
    // Only the client repository holds a half. With the install failing on the side that lacks its
    // half, the other half is not installed either.
    installOnBothSides(facade, hostHalf, ModalityState.any())
    awaitLaunchedWork()
    assertEquals(emptyList(), client.installedIds())
  }

  @Test
  fun `the automatic uninstall removes the selected side first, and a no leaves both sides`() {
    // app depends on the client half, so uninstalling on the client raises the dependents
    // question.
    val dependent = PluginUiModel("app", dependencyIds = listOf("split.viewer.client"))
    client.installed += listOf(clientHalf, dependent)
    host.installed += hostHalf
    val sides = mutableListOf<PluginSource>()
    val recordingFacade = object : PluginModelFacade() {
      // Records each controller's target before the real uninstall runs.
      override fun uninstallPlugin(model: PluginUiModel, controller: UiPluginManagerController) {
        sides += controller.target
        super.uninstallPlugin(model, controller)
      }
    }

    // A no to the confirmation ends the uninstall before anything is removed.
    Messages.reply = { Messages.NO }
    AutoUninstallAction(recordingFacade, clientHalf).perform()
    // A yes to the confirmation but a no to the dependents question also ends it, so both sides
    // keep everything.
    Messages.reply = { if ("depend" in it) Messages.NO else Messages.YES }
    AutoUninstallAction(recordingFacade, clientHalf).perform()
    assertEquals(listOf("split.viewer.client", "app"), client.installedIds())
    assertEquals(listOf("split.viewer.host"), host.installedIds())

    // Selecting the host half uninstalls the host first, where nothing depends on it. The client
    // half then goes with no questions, which is why REMOTE is recorded before LOCAL and app stays
    // installed.
    AutoUninstallAction(recordingFacade, hostHalf).perform()
    assertEquals(listOf(PluginSource.REMOTE, PluginSource.LOCAL), sides)
    assertEquals(listOf("app"), client.installedIds())
    assertEquals(emptyList(), host.installedIds())
  }
}
