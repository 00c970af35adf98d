/*
 * Checks buildPluginSetDiffImpl over two snapshots. It covers which diff type each plugin id gets,
 * how a duplicated id picks the version it is compared by, and how version strings compare through
 * toBuildNumber.
 */
package com.intellij.platform.plugins.frontend.split

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PluginSetDiffTest {
  /**
   * Keys each diff by whichever side's header exists; a diff with neither side would fail the
   * non-null assertion.
   */
  private fun diffTypes(left: PluginSetSnapshot, right: PluginSetSnapshot): Map<String, PluginStateDiffType> =
    buildPluginSetDiffImpl(left, right).diffs.associate { (it.left ?: it.right)!!.header.pluginId to it.type }

  @Test
  fun `diff types, with a split pair matched across sides and implementation details left out`() {
    val loadedLeft = PluginHeader("loaded.left", "1.0")
    val match = PluginHeader("match", "1.2")
    val splitClient = PluginHeader("split.viewer.client", "1.0")
    // Each plugin is set up to land in one diff type. detail and detail.right are implementation
    // details, so they get no entry.
    val left = PluginSetSnapshot(
      listOf(PluginHeader("only.left", "1.0"), PluginHeader("mismatch", "1.0"), loadedLeft, PluginHeader("loaded.right", "1.0"),
             match, splitClient, PluginHeader("detail", "1.0", isImplementationDetail = true)),
      loaded = setOf(loadedLeft, match, splitClient),
    )
    val loadedRight = PluginHeader("loaded.right", "1.0")
    // 1.2 against 1.2.0 is MATCH, since versions compare as build numbers, not as strings.
    val matchRight = PluginHeader("match", "1.2.0")
    // The host half is paired with the client half, and the pair is reported under the client
    // half's id.
    val splitHost = PluginHeader("split.viewer.host", "1.0")
    val right = PluginSetSnapshot(
      listOf(PluginHeader("only.right", "1.0"), PluginHeader("mismatch", "2.0"), PluginHeader("loaded.left", "1.0"), loadedRight,
             matchRight, splitHost, PluginHeader("detail.right", "1.0", isImplementationDetail = true)),
      loaded = setOf(loadedRight, matchRight, splitHost),
    )

    // Installed on both sides but loaded only on the right gives LOADED; loaded only on the left
    // gives UNLOADED.
    assertEquals(
      mapOf(
        "only.left" to PluginStateDiffType.UNINSTALLED,
        "mismatch" to PluginStateDiffType.VERSION_MISMATCH,
        "loaded.left" to PluginStateDiffType.UNLOADED,
        "loaded.right" to PluginStateDiffType.LOADED,
        "match" to PluginStateDiffType.MATCH,
        "split.viewer.client" to PluginStateDiffType.MATCH,
        "only.right" to PluginStateDiffType.INSTALLED,
      ),
      diffTypes(left, right),
    )
  }

  @Test
  fun `a duplicated id counts as its loaded version, else as its highest`() {
    val loaded = PluginHeader("dup", "1.0")
    // For dup, the loaded 1.0 is used though 3.0 is higher, so the versions match and the diff
    // turns on loading. multi has nothing loaded, so its highest version, 1.10, is used, and null
    // ranks lowest.
    val left = PluginSetSnapshot(
      listOf(loaded, PluginHeader("dup", "3.0"), PluginHeader("multi", "1.9"), PluginHeader("multi", "1.10"), PluginHeader("multi", null)),
      loaded = setOf(loaded),
    )
    val right = PluginSetSnapshot(listOf(PluginHeader("dup", "1.0"), PluginHeader("multi", "1.10")))

    assertEquals(mapOf("dup" to PluginStateDiffType.UNLOADED, "multi" to PluginStateDiffType.MATCH), diffTypes(left, right))
  }

  @Test
  fun `versions compare as build numbers after their suffixes are dropped`() {
    // Negative, zero or positive, as with compareTo; a null version sorts below any version.
    fun compare(left: String?, right: String?) = left.toBuildNumber().compareTo(right.toBuildNumber())

    // Trailing zero components and suffixes such as SNAPSHOT-abc, a platform tag or community are
    // dropped before comparing.
    for ((left, right) in listOf("1.2.0.0" to "1.2", "2.0-SNAPSHOT-abc" to "2.0-SNAPSHOT", "3.1-linux-x86_64" to "3.1",
                                 "1.2.3-community" to "1.2.3")) {
      assertEquals(0, compare(left, right), "$left against $right")
    }
    // SNAPSHOT is not simply dropped: 1.0-SNAPSHOT ranks above 1.0.9.
    assertTrue(compare("1.0-SNAPSHOT", "1.0.9") > 0)
    // Components compare as numbers, so 10 beats 9.
    assertTrue(compare("1.10", "1.9") > 0)
    assertTrue(compare(null, "1.0") < 0)
    // Text with no build number, or an unrecognised suffix, gives null.
    assertNull("latest".toBuildNumber())
    assertNull("1.2-foo-bar".toBuildNumber())
  }
}
