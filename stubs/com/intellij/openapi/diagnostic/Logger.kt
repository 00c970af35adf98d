// Stand-in for the IDE host: the IDE's logger, over java.util.logging.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val log: java.util.logging.Logger) {
  fun debug(message: String) = log.fine(message)

  fun warn(message: String) = log.warning(message)

  companion object {
    fun getInstance(cls: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(cls.name))
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

/**
 * Always builds the message; IntelliJ's only does so when debug is enabled.
 */
fun Logger.debug(message: () -> String) = debug(message())
