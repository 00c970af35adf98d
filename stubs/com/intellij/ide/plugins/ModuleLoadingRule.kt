// Stand-in for the IDE host: a content module's loading rule.
package com.intellij.ide.plugins

import com.intellij.platform.pluginSystem.parser.impl.elements.ModuleLoadingRuleValue

enum class ModuleLoadingRule(val required: Boolean) { REQUIRED(true), OPTIONAL(false) }

fun ModuleLoadingRuleValue.convert(): ModuleLoadingRule = ModuleLoadingRule.valueOf(name)
