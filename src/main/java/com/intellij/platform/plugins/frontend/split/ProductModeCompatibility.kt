package com.intellij.platform.plugins.frontend.split

/**
 * UNKNOWN when nothing the descriptor declares settles the mode, as for a plugin with no module
 * dependencies.
 */
enum class ProductModeCompatibility { COMPATIBLE, INCOMPATIBLE, UNKNOWN }

/** The plugin ids for which the client, resp. the host, has an update. */
class PluginPairResolutionContext(val clientUpdateIds: Set<String>, val backendUpdateIds: Set<String>)
