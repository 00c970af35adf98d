package com.intellij.platform.plugins.frontend.split.ui.pluginManager

import com.intellij.ide.plugins.newui.DefaultUiPluginManagerController
import com.intellij.ide.plugins.newui.PluginInstallationState
import com.intellij.ide.plugins.newui.PluginSource
import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.ide.plugins.newui.UiPluginManagerController
import com.intellij.openapi.extensions.PluginId
import com.intellij.platform.pluginManager.frontend.BackendUiPluginManagerController
import com.intellij.platform.plugins.frontend.split.PluginProductModeCompatibility
import com.intellij.platform.plugins.frontend.split.ProductModeCompatibility
import com.intellij.platform.plugins.frontend.split.SplitPlugins
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.ConcurrentHashMap

/** A value for the client ([local]) and one for the host ([remote]). */
data class CombinedResult<T>(val local: T, val remote: T)

/**
 * The plugin state of both sides, read from the client's and the host's controllers. A split
 * plugin is looked up on each side by that side's own half.
 */
class CombinedPluginState private constructor() {
  /**
   * SupervisorJob: a failing child does not cancel the other work in this scope. The scope lives
   * as long as the singleton.
   */
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob())

  /**
   * Entries stay until updateAll clears them. The compatibility is stored with the availability so
   * the two are worked out together.
   */
  private val availability = ConcurrentHashMap<PluginId, Pair<PluginSource, PluginProductModeCompatibility>>()

  /**
   * Replaced as a whole by updateAll and never mutated in place.
   */
  private var bundledIds = CombinedResult(emptySet<PluginId>(), emptySet())

  private var customRepoPlugins = emptyMap<String, List<PluginUiModel>>()

  init {
    // Runs at construction, so the singleton answers bundled and custom-repository queries from
    // the start.
    updateAll()
  }

  /** Both sides' installation state, or null when the plugin is on neither side. */
  fun getPluginState(id: PluginId): CombinedResult<PluginInstallationState>? =
    read(id) { getPluginInstallationState(it) }
      .takeUnless { it.local == PluginInstallationState.NOT_INSTALLED && it.remote == PluginInstallationState.NOT_INSTALLED }

  /** The sides where the plugin is uninstalled, pending restart. */
  fun getPluginDeletedState(id: PluginId): PluginSource =
    read(id) { getPluginInstallationState(it) == PluginInstallationState.UNINSTALLED }.toSource()

  /** The sides whose repositories offer the plugin; worked out once per id, with its compatibility. */
  fun getOrComputePluginAvailability(model: PluginUiModel): PluginSource =
    availability.getOrPut(model.pluginId) {
      // With racing callers, the computation can run twice for one id; the value stored first is
      // the one returned.
      read(model.pluginId) { loadDescriptorById(it) != null }.toSource() to
        PluginProductModeCompatibility.determineProductModeCompatibility(model)
    }.first

  /**
   * All modes are UNKNOWN until availability has been asked for this id, and again after updateAll
   * clears the cache.
   */
  fun getPluginCompatibility(id: PluginId): PluginProductModeCompatibility =
    availability[id]?.second ?: PluginProductModeCompatibility(
      ProductModeCompatibility.UNKNOWN, ProductModeCompatibility.UNKNOWN, ProductModeCompatibility.UNKNOWN
    )

  /** The sides where the plugin is installed bundled, or null. */
  fun getBundledInfo(id: PluginId): PluginSource? =
    sideIds(id).let { CombinedResult(it.local in bundledIds.local, it.remote in bundledIds.remote) }.toSource()
      .takeUnless { it == PluginSource.NONE }

  fun getCustomRepoPluginsMap(): Map<String, List<PluginUiModel>> = customRepoPlugins

  /** Reloads the bundled plugins and the custom repositories' plugins, and forgets the availability worked out. */
  fun updateAll() {
    val controllers = CombinedResult(DefaultUiPluginManagerController, BackendUiPluginManagerController())
    bundledIds = CombinedResult(controllers.local.bundledIds(), controllers.remote.bundledIds())
    // The two maps are merged per repository key. A key known to both sides gets the client's list
    // followed by the host's, e.g. r→[a] and r→[b] give r→[a, b].
    customRepoPlugins = (controllers.local.getCustomRepositoryPluginMap().entries + controllers.remote.getCustomRepositoryPluginMap().entries)
      .groupBy({ it.key }, { it.value })
      .mapValues { it.value.flatten() }
    // Cleared after the reload, so availability is worked out again against the new state.
    availability.clear()
  }

  private fun UiPluginManagerController.bundledIds(): Set<PluginId> =
    getInstalledPlugins().filter { it.isBundled }.mapTo(HashSet()) { it.pluginId }

  /**
   * For a split plugin, the client is asked about the client half and the host about the host
   * half, whichever half was passed. For example, split.viewer.host gives local
   * split.viewer.client and remote split.viewer.host. Other ids are asked as they are.
   */
  private fun sideIds(id: PluginId): CombinedResult<PluginId> =
    SplitPlugins.getSplitPlugin(id.idString)
      ?.let { CombinedResult(PluginId.getId(it.clientCompatibleId), PluginId.getId(it.backendCompatibleId)) }
    ?: CombinedResult(id, id)

  /**
   * The host side is read through a new BackendUiPluginManagerController on every call.
   */
  private fun <T> read(id: PluginId, get: UiPluginManagerController.(PluginId) -> T): CombinedResult<T> =
    sideIds(id).let { CombinedResult(DefaultUiPluginManagerController.get(it.local), BackendUiPluginManagerController().get(it.remote)) }

  private fun CombinedResult<Boolean>.toSource(): PluginSource = when {
    local && remote -> PluginSource.BOTH
    local -> PluginSource.LOCAL
    remote -> PluginSource.REMOTE
    else -> PluginSource.NONE
  }

  companion object {
    /**
     * Exposed as a static field to Java. It is created when the companion is initialised, which
     * runs updateAll.
     */
    @JvmField
    val instance: CombinedPluginState = CombinedPluginState()

    fun getInstance(): CombinedPluginState = instance
  }
}
