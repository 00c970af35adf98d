// Stand-in for the IDE host: an update that the host offers for one of its plugins.
package com.intellij.platform.plugins.shared.split.dto

class PluginUpdateDTO
