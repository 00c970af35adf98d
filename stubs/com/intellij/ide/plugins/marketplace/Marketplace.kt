// Stand-in for the IDE host: a plugin's modules and dependencies, and the result of an install.
package com.intellij.ide.plugins.marketplace

enum class DependencyType { PLUGIN, MODULE }

class ModuleDependency(val moduleName: String, val type: DependencyType = DependencyType.MODULE)

class PluginModule(val moduleName: String, val moduleDependencies: List<ModuleDependency>)

/** [dynamicUiPlugin]: the installed plugin has UI that the client must load too. */
class InstallPluginResult(val dynamicUiPlugin: Boolean)
