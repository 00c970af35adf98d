/*
 * Reuses the platform's main button customization model under this package's name.
 */
package com.intellij.platform.plugins.frontend.split.ui.pluginManager

typealias MainButtonCustomizationModel = com.intellij.ide.plugins.newui.MainButtonCustomizationModel
