/*
 * Checks how determineProductModeCompatibility rates a plugin for client, backend and monolith
 * modes. The plugin is given either as a PluginHeader or as a PluginUiModel, and the result is
 * compared in its string form.
 */
package com.intellij.platform.plugins.frontend.split

import com.intellij.ide.plugins.ModuleLoadingRule
import com.intellij.ide.plugins.marketplace.DependencyType
import com.intellij.ide.plugins.marketplace.ModuleDependency
import com.intellij.ide.plugins.marketplace.PluginModule
import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.ide.plugins.newui.PluginUiModel.ContentModule
import com.intellij.platform.plugins.frontend.split.PluginProductModeCompatibility.Companion.determineProductModeCompatibility
import kotlin.test.Test
import kotlin.test.assertEquals

class PluginProductModeCompatibilityTest {
  /**
   * Wraps module names as a header's list of module dependencies.
   */
  private fun modules(vararg names: String) = PluginHeader.ModuleDependencies(names.map { PluginHeader.Module(it) })

  /**
   * Builds the string a result is compared against, so one assertion covers all three modes.
   */
  private fun expected(client: String, backend: String, monolith: String) =
    "PluginProductModeCompatibility(client=$client, backend=$backend, monolith=$monolith)"

  @Test
  fun `from a header, the main module's dependencies are required and a content module's follow its rule`() {
    // A main module that needs the backend makes the client incompatible. The frontend need of the
    // optional UI content module does not count against the backend.
    val backendWithOptionalUi = PluginHeader(
      "p", "1.0", moduleDependencies = modules("intellij.platform.backend"),
      contentModules = listOf(PluginHeader.ContentModule("p.ui", ModuleLoadingRule.OPTIONAL, modules("intellij.platform.frontend"))),
    )
    assertEquals(expected("INCOMPATIBLE", "COMPATIBLE", "COMPATIBLE"), determineProductModeCompatibility(backendWithOptionalUi).toString())

    // A required content module that needs the split frontend makes backend and monolith
    // incompatible and the client compatible.
    val requiredSplitUi = PluginHeader(
      "q", "1.0",
      contentModules = listOf(PluginHeader.ContentModule("q.ui", ModuleLoadingRule.REQUIRED, modules("intellij.platform.frontend.split"))),
    )
    assertEquals(expected("COMPATIBLE", "INCOMPATIBLE", "INCOMPATIBLE"), determineProductModeCompatibility(requiredSplitUi).toString())
    // With no module dependencies nothing can be decided, so every mode stays UNKNOWN.
    assertEquals(expected("UNKNOWN", "UNKNOWN", "UNKNOWN"), determineProductModeCompatibility(PluginHeader("r", "1.0")).toString())
  }

  @Test
  fun `from a UI model, plugin dependencies are left out and an unknown loading rule counts as optional`() {
    // The backend main dependency has PLUGIN type and is left out, so the required m.ui module
    // decides. m.core, marked eager, is not counted as required, so its backend need leaves the
    // client compatible.
    val model = PluginUiModel(
      "m",
      mainModuleDependencies = listOf(ModuleDependency("intellij.platform.backend", DependencyType.PLUGIN)),
      modules = listOf(PluginModule("m.ui", listOf(ModuleDependency("intellij.platform.frontend"))),
                       PluginModule("m.core", listOf(ModuleDependency("intellij.platform.backend")))),
      contentModules = listOf(ContentModule("m.ui", "required"), ContentModule("m.core", "eager"), ContentModule("m.missing")),
    )
    assertEquals(expected("COMPATIBLE", "INCOMPATIBLE", "COMPATIBLE"), determineProductModeCompatibility(model).toString())

    val backendModel = PluginUiModel(
      "n",
      mainModuleDependencies = listOf(ModuleDependency("intellij.platform.backend")),
      modules = listOf(PluginModule("n.ui", listOf(ModuleDependency("intellij.platform.frontend")))),
      contentModules = listOf(ContentModule("n.ui")),
    )
    // A plain backend dependency of the main module counts, and n.ui has no rule, so it is
    // optional; only the client is incompatible.
    assertEquals(expected("INCOMPATIBLE", "COMPATIBLE", "COMPATIBLE"), determineProductModeCompatibility(backendModel).toString())
  }
}
