/*
 * Checks a PluginSyncOffer built from a one-plugin diff. Its resolution context takes client
 * update ids from the map of plugin models and host update ids from the map of update DTOs. The
 * sync dialog shows the icon from the snapshot of the side a row belongs to.
 */
package com.intellij.platform.plugins.frontend.split.ui

import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.platform.plugins.frontend.split.PluginHeader
import com.intellij.platform.plugins.frontend.split.PluginSetSnapshot
import com.intellij.platform.plugins.frontend.split.PluginSyncOffer
import com.intellij.platform.plugins.shared.split.dto.PluginUpdateDTO
import com.intellij.platform.plugins.frontend.split.buildPluginSetDiffImpl
import kotlinx.coroutines.runBlocking
import java.awt.image.BufferedImage
import javax.swing.ImageIcon
import javax.swing.JLabel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotSame
import kotlin.test.assertSame

class PluginSyncOfferTest {
  @Test
  fun `the offer's resolution context lists each side's updates, and a sync item shows its own side's icon`() = runBlocking {
    val header = PluginHeader("p", "1.0")
    // Two distinct icons, so assertSame shows which side's snapshot was read.
    val clientIcon = ImageIcon(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB))
    val hostIcon = ImageIcon(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB))
    val diff = buildPluginSetDiffImpl(
      PluginSetSnapshot(listOf(header), icons = mapOf("p" to clientIcon)),
      PluginSetSnapshot(listOf(header), icons = mapOf("p" to hostIcon)),
    )
    val offer = PluginSyncOffer(diff, emptyMap(), emptyMap(), emptyList(), mapOf("p" to PluginUiModel("p")),
                                mapOf("q" to PluginUpdateDTO()), isInstallOnBackendAllowed = true)
    assertEquals(setOf("p"), offer.resolutionContext.clientUpdateIds)
    assertEquals(setOf("q"), offer.resolutionContext.backendUpdateIds)

    val dialog = SyncPluginsDialog(SyncPluginsDialog.Model(offer))
    val item = PluginItemWithActions(diff.diffs.single().left)
    val label = JLabel()
    dialog.loadPluginIcon(item, SyncPluginsDialog.DisplayItem(isClient = true), isDisabled = false, label)
    assertSame(clientIcon, label.icon)
    dialog.loadPluginIcon(item, SyncPluginsDialog.DisplayItem(isClient = false), isDisabled = false, label)
    assertSame(hostIcon, label.icon)
    // A disabled row gets a new, grayed icon object, not the host icon itself.
    dialog.loadPluginIcon(item, SyncPluginsDialog.DisplayItem(isClient = false), isDisabled = true, label)
    assertNotSame(hostIcon, assertIs<ImageIcon>(label.icon))
    val grayed = label.icon
    // With no plugin state the label's icon is left as it was, here the grayed one.
    dialog.loadPluginIcon(PluginItemWithActions(null), SyncPluginsDialog.DisplayItem(isClient = true), isDisabled = false, label)
    assertSame(grayed, label.icon)
  }
}
