// Stand-in for the IDE host: the host's controller; every instance works on the one host state.
package com.intellij.platform.pluginManager.frontend

import com.intellij.ide.plugins.newui.UiPluginManagerController
import com.intellij.platform.pluginManager.shared.rpc.PluginManagerApi

class BackendUiPluginManagerController : UiPluginManagerController by PluginManagerApi.getInstance().pluginManager
