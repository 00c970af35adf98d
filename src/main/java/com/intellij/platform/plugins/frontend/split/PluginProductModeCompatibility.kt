/*
 * Works out whether a plugin can run in client, backend and monolith product modes from which
 * platform marker modules it depends on. Two public entry points accept either a parsed
 * PluginHeader or a PluginUiModel. Each flattens its input into main-module dependency names plus
 * (name, requirement) pairs for content modules, then hands them to one shared folding step. That
 * step raises three requirement levels per marker module, and a final mapping turns those levels
 * into the three compatibility values.
 */
package com.intellij.platform.plugins.frontend.split

import com.intellij.ide.plugins.convert
import com.intellij.ide.plugins.marketplace.DependencyType
import com.intellij.ide.plugins.marketplace.PluginModule
import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.pluginSystem.parser.impl.elements.ModuleLoadingRuleValue
import com.intellij.platform.pluginSystem.parser.impl.elements.getXmlValue

class PluginProductModeCompatibility(
  val client: ProductModeCompatibility,
  val backend: ProductModeCompatibility,
  val monolith: ProductModeCompatibility,
) {
  override fun toString(): String =
    "PluginProductModeCompatibility(client=$client, backend=$backend, monolith=$monolith)"

  companion object {
    private val LOG = logger<PluginProductModeCompatibility>()
    private const val FRONTEND_MODULE_ID = "intellij.platform.frontend"
    private const val FRONTEND_SPLIT_MODULE_ID = "intellij.platform.frontend.split"
    private const val BACKEND_MODULE_ID = "intellij.platform.backend"


    /**
     * Declaration order is significant: coerceAtLeast and >= compare ordinals, so UNKNOWN <
     * OPTIONAL < REQUIRED, and reordering the entries changes every result.
     */
    private enum class Requirement {
      UNKNOWN,
      OPTIONAL,
      REQUIRED
    }

    private data class ModuleRequirement(
      val backend: Requirement,
      val frontend: Requirement,
      val frontendSplit: Requirement,
    )

    fun determineProductModeCompatibility(plugin: PluginHeader): PluginProductModeCompatibility {
      val mainModules: List<String> = plugin.moduleDependencies.modules.map { it.name }
      /**
       * A content module's dependencies count as REQUIRED only when that module's own loading rule
       * is required; otherwise they count as OPTIONAL.
       */
      val contentModules: List<Pair<String, Requirement>> = plugin.contentModules.flatMap { contentModule ->
        val requirement = if (contentModule.loadingRule.required) Requirement.REQUIRED else Requirement.OPTIONAL
        contentModule.moduleDependencies.modules.map { it.name to requirement }
      }

      val compatibility = determineCompatibilityFromDependencies(mainModules, contentModules)
      LOG.debug { "Product mode compatibility determined for plugin ${plugin.pluginId}: $compatibility" }
      return compatibility
    }

    fun determineProductModeCompatibility(plugin: PluginUiModel): PluginProductModeCompatibility {
      // Only MODULE-type dependencies are kept, so other dependency types never affect
      // compatibility.
      val mainModules: List<String> = plugin.mainModuleDependencies
        .filter { it.type == DependencyType.MODULE }
        .map { moduleDep ->
          moduleDep.moduleName
        }

      @Suppress("DEPRECATION")
      val modules: Map<String, PluginModule> = plugin.modules.associateBy { it.moduleName }

      val contentModules: List<Pair<String, Requirement>> = plugin.contentModules.flatMap { contentModule ->
        val loadingRuleValue = contentModule.loadingRule?.let { rule ->
          ModuleLoadingRuleValue.entries.find { entry -> entry.getXmlValue() == rule }.also { result ->
            if (result == null) {
              LOG.warn("Unknown loading rule: $rule, content module: ${contentModule.moduleName}")
            }
          }
        } ?: ModuleLoadingRuleValue.OPTIONAL

        val moduleLoadingRule = loadingRuleValue.convert()

        val requirement = if (moduleLoadingRule.required) Requirement.REQUIRED else Requirement.OPTIONAL

        // A content module with no entry in the modules map contributes no dependencies.
        val module = modules[contentModule.moduleName]
        val moduleDependencies = module?.moduleDependencies ?: emptyList()

        moduleDependencies.map { moduleDep ->
          moduleDep.moduleName to requirement
        }
      }

      val compatibility = determineCompatibilityFromDependencies(mainModules, contentModules)
      LOG.debug { "Product mode compatibility determined for plugin ${plugin.pluginId}: $compatibility" }
      return compatibility
    }

    private fun determineCompatibilityFromDependencies(
      mainModules: List<String>,
      contentModules: List<Pair<String, Requirement>>,
    ): PluginProductModeCompatibility {
      // Every level starts at UNKNOWN and can only be raised, so one REQUIRED dependency anywhere
      // wins. For example, a main dependency on the backend module plus an optional content module
      // depending on the frontend module gives backend REQUIRED and frontend OPTIONAL.
      var backendReq: Requirement = Requirement.UNKNOWN
      var frontendReq: Requirement = Requirement.UNKNOWN
      var frontendSplitReq: Requirement = Requirement.UNKNOWN

      // Main-module dependencies are always treated as REQUIRED.
      for (moduleName in mainModules) {
        val moduleReq = processModuleDependency(moduleName, Requirement.REQUIRED)
        backendReq = backendReq.coerceAtLeast(moduleReq.backend)
        frontendReq = frontendReq.coerceAtLeast(moduleReq.frontend)
        frontendSplitReq = frontendSplitReq.coerceAtLeast(moduleReq.frontendSplit)
      }

      for ((moduleName, requirement) in contentModules) {
        val moduleReq = processModuleDependency(moduleName, requirement)
        backendReq = backendReq.coerceAtLeast(moduleReq.backend)
        frontendReq = frontendReq.coerceAtLeast(moduleReq.frontend)
        frontendSplitReq = frontendSplitReq.coerceAtLeast(moduleReq.frontendSplit)
      }

      return determineProductModeCompatibility(
        backendReq,
        frontendReq,
        frontendSplitReq,
      )
    }

    /**
     * A dependency on the frontend split module raises both the frontend and frontendSplit levels;
     * unrelated module names return all UNKNOWN and change nothing.
     */
    private fun processModuleDependency(moduleName: String, requirement: Requirement): ModuleRequirement = when (moduleName) {
      FRONTEND_SPLIT_MODULE_ID -> ModuleRequirement(
        backend = Requirement.UNKNOWN,
        frontend = requirement,
        frontendSplit = requirement,
      )

      BACKEND_MODULE_ID -> ModuleRequirement(
        backend = requirement,
        frontend = Requirement.UNKNOWN,
        frontendSplit = Requirement.UNKNOWN,
      )

      FRONTEND_MODULE_ID -> ModuleRequirement(
        backend = Requirement.UNKNOWN,
        frontend = requirement,
        frontendSplit = Requirement.UNKNOWN,
      )

      else -> ModuleRequirement(
        backend = Requirement.UNKNOWN,
        frontend = Requirement.UNKNOWN,
        frontendSplit = Requirement.UNKNOWN,
      )
    }

    private fun determineProductModeCompatibility(
      backendReq: Requirement,
      frontendReq: Requirement,
      frontendSplitReq: Requirement,
    ): PluginProductModeCompatibility {
      // In each branch the INCOMPATIBLE check comes first, so it overrides a COMPATIBLE match.
      // Trace: backend REQUIRED, frontend OPTIONAL, frontendSplit UNKNOWN gives client
      // INCOMPATIBLE, backend COMPATIBLE and monolith COMPATIBLE.
      return PluginProductModeCompatibility(
        client = when {
          backendReq == Requirement.REQUIRED -> ProductModeCompatibility.INCOMPATIBLE
          frontendReq >= Requirement.OPTIONAL -> ProductModeCompatibility.COMPATIBLE
          else -> ProductModeCompatibility.UNKNOWN
        },
        backend = when {
          frontendReq == Requirement.REQUIRED -> ProductModeCompatibility.INCOMPATIBLE
          backendReq >= Requirement.OPTIONAL -> ProductModeCompatibility.COMPATIBLE
          else -> ProductModeCompatibility.UNKNOWN
        },
        monolith = when {
          // Monolith is ruled out only by a required frontend split dependency; it is COMPATIBLE
          // only when both frontend and backend are at least OPTIONAL.
          frontendSplitReq == Requirement.REQUIRED -> ProductModeCompatibility.INCOMPATIBLE
          frontendReq >= Requirement.OPTIONAL && backendReq >= Requirement.OPTIONAL -> ProductModeCompatibility.COMPATIBLE
          else -> ProductModeCompatibility.UNKNOWN
        }
      )
    }
  }
}
