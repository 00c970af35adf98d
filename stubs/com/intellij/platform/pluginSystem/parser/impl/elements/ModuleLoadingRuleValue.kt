// Stand-in for the IDE host: a content module's loading rule as a plugin descriptor spells it.
package com.intellij.platform.pluginSystem.parser.impl.elements

enum class ModuleLoadingRuleValue { REQUIRED, OPTIONAL }

fun ModuleLoadingRuleValue.getXmlValue(): String = name.lowercase()
