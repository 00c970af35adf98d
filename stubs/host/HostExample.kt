// Stand-in for the IDE host: plays the IDE that loads this plug-in. It fills both sides with a few
// plugins, creates what META-INF/plugin.xml registers, runs the startup activity, and for each plugin
// id on the command line shows the details' buttons, performs the main one and prints what each side has.
package host

import com.intellij.ide.plugins.marketplace.ModuleDependency
import com.intellij.ide.plugins.newui.DefaultUiPluginManagerController
import com.intellij.ide.plugins.newui.PluginManagerCustomizer
import com.intellij.ide.plugins.newui.PluginModelFacade
import com.intellij.ide.plugins.newui.PluginSource
import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.ide.plugins.newui.UiPluginManagerController
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.updateSettings.impl.UpdateSettings
import com.intellij.platform.pluginManager.frontend.BackendUiPluginManagerController
import com.intellij.platform.pluginManager.shared.rpc.PluginManagerApi
import com.intellij.platform.plugins.frontend.split.ui.pluginManager.CombinedPluginState
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import javax.xml.parsers.DocumentBuilderFactory

/** Waits until the work that the actions launched, and the work that it launched in turn, is done. */
fun awaitLaunchedWork() = runBlocking {
  val job = CombinedPluginState.instance.coroutineScope.coroutineContext.job
  while (job.children.any()) job.children.toList().joinAll()
}

private fun <T> createRegistered(tag: String): T {
  val descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    .parse(Thread.currentThread().contextClassLoader.getResourceAsStream("META-INF/plugin.xml"))
  // Only the first element with this tag is read, whereas the IDE creates an instance for every
  // extension registered under it.
  val className = descriptor.getElementsByTagName(tag).item(0).attributes.getNamedItem("implementation").nodeValue
  @Suppress("UNCHECKED_CAST")
  return Class.forName(className).getDeclaredConstructor().newInstance() as T
}

private fun UiPluginManagerController.describe(): String = getInstalledPlugins().joinToString { "${it.pluginId}" }.ifEmpty { "nothing" }

fun main(args: Array<String>) {
  for (key in listOf("reworked.plugin.manager.sync.custom.repo", "reworked.plugin.manager.sync.auto.update.settings")) {
    if (System.getProperty(key) == null) System.setProperty(key, "true")
  }
  val frontend = listOf(ModuleDependency("intellij.platform.frontend"))
  val client = DefaultUiPluginManagerController
  val host = PluginManagerApi.getInstance().pluginManager
  val linter = PluginUiModel("sample.linter")
  client.repository += listOf(linter, PluginUiModel("split.viewer.client", source = PluginSource.LOCAL), PluginUiModel("imported.theme"))
  host.repository += listOf(linter, PluginUiModel("split.viewer.host", source = PluginSource.REMOTE), PluginUiModel("imported.theme"),
                            PluginUiModel("sample.ui.tool", mainModuleDependencies = frontend))
  client.repository += host.repository.last()
  client.installed += client.repository[1]
  host.installed += PluginUiModel("sample.vcs", source = PluginSource.REMOTE, isBundled = true)
  UpdateSettings.getInstance().storedPluginHosts += "https://plugins.client.test/repository.xml"
  PluginManagerApi.getInstance().customRepositories += "https://plugins.host.test/repository.xml"
  Messages.reply = { Messages.YES }

  val activity = createRegistered<ProjectActivity>("postStartupActivity")
  val customizer = createRegistered<PluginManagerCustomizer>("pluginManagerCustomizer")
  runBlocking { activity.execute(Project()) }

  val facade = PluginModelFacade()
  for (id in args.ifEmpty { arrayOf("sample.linter", "sample.ui.tool", "split.viewer.client", "imported.theme", "sample.vcs") }) {
    val pluginId = PluginId.getId(id)
    val model = (client.repository + host.repository + client.installed + host.installed).firstOrNull { it.pluginId == pluginId }
    if (model == null) {
      println("$id: no such plugin")
      continue
    }
    val main = customizer.calculateMainActionCustomizationModel(facade, model, null, ModalityState.any())?.action
    val additional = customizer.calculateAdditionalActionsCustomizationModel(facade, model, null, ModalityState.any())
    println("$id: main button: ${main?.templateText ?: "none"}; additional actions: ${additional.joinToString { it.templateText }.ifEmpty { "none" }}")
    main?.actionPerformed(AnActionEvent())
    awaitLaunchedWork()
    println("  after the main action: client has ${client.describe()}; host has ${BackendUiPluginManagerController().describe()}")
  }
}
