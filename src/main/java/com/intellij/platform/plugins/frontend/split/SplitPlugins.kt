package com.intellij.platform.plugins.frontend.split

/** The known plugins shipped as a client half and a host half. */
object SplitPlugins {
  /**
   * Each half has its own id, and each side looks the plugin up by its own half.
   */
  class SplitPlugin(val clientCompatibleId: String, val backendCompatibleId: String)

  /**
   * If an id were in two pairs, getSplitPlugin would return the first of them.
   */
  val plugins: List<SplitPlugin> = listOf(
    SplitPlugin("split.viewer.client", "split.viewer.host"),
  )

  /** The split plugin that has [id] as either half, or null. */
  fun getSplitPlugin(id: String): SplitPlugin? =
    plugins.firstOrNull { id == it.clientCompatibleId || id == it.backendCompatibleId }
}
