/*
 * Compares two plugin-set snapshots by plugin ID and labels each plugin as installed, uninstalled,
 * version mismatch, loaded, unloaded or match. Each snapshot first becomes an ID-to-state map
 * without implementation-detail plugins, with duplicate IDs collapsed to one instance. Versions
 * are compared as BuildNumber values after normalization: snapshot tails are unified,
 * OS-architecture and product suffixes are dropped, and trailing ".0" components are trimmed until
 * parsing succeeds. A null or unparseable version sorts below any parsed one.
 */
package com.intellij.platform.plugins.frontend.split

import com.intellij.openapi.util.BuildNumber

/**
 * Builds a [PluginSetDiff] between [left] and [right] snapshots, skipping plugins that are implementation details.
 *
 * When a snapshot contains multiple instances of the same plugin ID, the loaded one is preferred;
 * if none is loaded, the one with the highest version is selected.
 */
fun buildPluginSetDiffImpl(left: PluginSetSnapshot, right: PluginSetSnapshot): PluginSetDiff {
  val leftMap = mutableMapOf<String, PluginState>()
  val rightMap = mutableMapOf<String, PluginState>()
  fun filter(pluginState: PluginState): PluginState? = pluginState.takeUnless { it.header.isImplementationDetail }
  leftMap.putAll(left.buildMap().mapNotNull { e -> filter(e.value)?.let { e.key to e.value } })
  rightMap.putAll(right.buildMap().mapNotNull { e -> filter(e.value)?.let { e.key to e.value } })

  // go over distinct keys from both maps
  return object : PluginSetDiff {
    override val left: PluginSetSnapshot = left
    override val right: PluginSetSnapshot = right

    // Split plugins have different frontend and backend IDs, so one pair can be reached from
    // either key. Removing both entries on the first visit makes the second visit find nothing,
    // and it is skipped below.
    override val diffs = (leftMap.keys + rightMap.keys).distinct().mapNotNull { pluginId ->
      val splitPlugin = SplitPlugins.getSplitPlugin(pluginId)
      val frontendId = splitPlugin?.clientCompatibleId ?: pluginId
      val backendId = splitPlugin?.backendCompatibleId ?: pluginId
      val leftPlugin = leftMap.remove(frontendId)
      val rightPlugin = rightMap.remove(backendId)

      // skip entries mapped to nothing
      if (leftPlugin == null && rightPlugin == null) return@mapNotNull null

      val diffType = when {
        leftPlugin == null -> PluginStateDiffType.INSTALLED // plugin installed in right
        rightPlugin == null -> PluginStateDiffType.UNINSTALLED // plugin uninstalled in right
        // Versions that fail to parse both become null and so count as equal here.
        leftPlugin.header.version.toBuildNumber().compareTo(rightPlugin.header.version.toBuildNumber()) != 0 -> PluginStateDiffType.VERSION_MISMATCH
        leftPlugin.isLoaded && !rightPlugin.isLoaded -> PluginStateDiffType.UNLOADED // plugin unloaded in right
        !leftPlugin.isLoaded && rightPlugin.isLoaded -> PluginStateDiffType.LOADED // plugin loaded in right
        else -> PluginStateDiffType.MATCH
      }

      PluginStateDiff(leftPlugin, rightPlugin, diffType)
    }
  }
}

private fun PluginSetSnapshot.buildMap(): Map<String, PluginState> =
  plugins
    .map { p ->
      val loaded = isLoaded(p)
      val contentModuleIds = p.contentModules.mapTo(HashSet()) { it.moduleId }
      val pluginState = PluginState(p, loaded, contentModuleIds)
      p.pluginId to pluginState
    }
    .groupBy({ it.first }, { it.second })
    .disambiguate()

private fun Map<String, List<PluginState>>.disambiguate(): Map<String, PluginState> {
  // A loaded instance wins. Otherwise instances are sorted ascending, null versions first, and the
  // last one is kept. For example, null, "1.0" and "2.0" sort to [null, "1.0", "2.0"], which
  // selects "2.0".
  return mapValues { (_, pluginVersions) ->
    pluginVersions.firstOrNull { it.isLoaded } ?: pluginVersions.sortedWith { lhs, rhs ->
      val leftVersion = lhs.header.version
      val rightVersion = rhs.header.version
      when {
        leftVersion == rightVersion -> 0
        leftVersion == null -> -1
        rightVersion == null -> 1
        else -> leftVersion.toBuildNumber().compareTo(rightVersion.toBuildNumber())
      }
    }.last()
  }
}

private val snapshotSuffixRegex = Regex("""SNAPSHOT.*""")

fun String?.toBuildNumber(): BuildNumber? {
  if (this == null) return null

  // Everything from "SNAPSHOT" onward collapses to "SNAPSHOT", so "1.2-SNAPSHOT-abc" becomes
  // "1.2-SNAPSHOT".
  val normalizedVersion = replace(snapshotSuffixRegex, "SNAPSHOT")
  val versionWithoutOsSuffix = normalizedVersion.stripOsSpecificSuffix()
  val suffixStrippedVersion = versionWithoutOsSuffix.stripProductSuffix()

  // If dropping the product suffix gives no parseable candidate, the version with only the OS
  // suffix removed is tried.
  return suffixStrippedVersion.buildNumberCandidates().firstNotNullOfOrNull { BuildNumber.fromStringOrNull(it) }
         ?: versionWithoutOsSuffix.buildNumberCandidates().firstNotNullOfOrNull { BuildNumber.fromStringOrNull(it) }
}

private val osSpecificVersionSuffixes = buildList {
  listOf("linux", "windows", "mac", "macos", "darwin", "osx").forEach { os ->
    listOf("x86_64", "arm64", "x64", "aarch64", "amd64", "x86", "arm32").forEach { arch ->
      add("$os-$arch")
    }
  }
}

private fun String.stripOsSpecificSuffix(): String {
  // For example, "1.2-linux-x86_64" becomes "1.2".
  val suffix = osSpecificVersionSuffixes.firstOrNull { endsWith("-$it") } ?: return this
  return removeSuffix("-$suffix")
}

private fun String.stripProductSuffix(): String {
  if (endsWith(SNAPSHOT_SUFFIX)) return this

  // The text after the last hyphen is dropped only when what remains still parses, so a hyphen
  // that is part of the version itself is kept.
  val strippedVersion = substringBeforeLast('-', this)
  return if (strippedVersion != this && strippedVersion.buildNumberCandidates().any { BuildNumber.fromStringOrNull(it) != null }) {
    strippedVersion
  }
  else {
    this
  }
}

private fun String.buildNumberCandidates(): List<String> {
  var current = this
  val candidates = mutableListOf(current)

  while (true) {
    val next = current.stripTrailingZeroBuildComponent() ?: break
    current = next
    candidates += current
  }

  return candidates.asReversed()
}

private fun String.stripTrailingZeroBuildComponent(): String? {
  val hasSnapshotSuffix = endsWith(SNAPSHOT_SUFFIX)
  val versionWithoutSnapshotSuffix = if (hasSnapshotSuffix) removeSuffix(SNAPSHOT_SUFFIX) else this

  // At least two dots are required, so trimming stops at two components: "1.2.0" becomes "1.2",
  // while "1.0" is left as is. Any "-SNAPSHOT" suffix is set aside and added back afterwards.
  if (!versionWithoutSnapshotSuffix.endsWith(".0") || versionWithoutSnapshotSuffix.count { it == '.' } < 2) {
    return null
  }

  return versionWithoutSnapshotSuffix.removeSuffix(".0") + if (hasSnapshotSuffix) SNAPSHOT_SUFFIX else ""
}

private const val SNAPSHOT_SUFFIX = "-SNAPSHOT"

/**
 * This is a null-tolerant ordering: two nulls are equal, and null is lower than any BuildNumber.
 */
fun BuildNumber?.compareTo(other: BuildNumber?): Int {
  return when {
    this == other -> 0
    this == null -> -1
    other == null -> 1
    else -> this.compareTo(other)
  }
}
