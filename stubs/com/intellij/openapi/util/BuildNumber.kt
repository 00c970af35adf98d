// Stand-in for the IDE host: a build number of dot-separated numbers, optionally ending in SNAPSHOT.
package com.intellij.openapi.util

class BuildNumber private constructor(private val components: List<Int>) : Comparable<BuildNumber> {
  override fun compareTo(other: BuildNumber): Int {
    for ((mine, theirs) in components.zip(other.components)) {
      if (mine != theirs) return mine.compareTo(theirs)
    }
    return components.size.compareTo(other.components.size)
  }

  override fun equals(other: Any?): Boolean = other is BuildNumber && components == other.components

  override fun hashCode(): Int = components.hashCode()

  companion object {
    // A snapshot sorts above every number in its place.
    private const val SNAPSHOT = Int.MAX_VALUE
    private val pattern = Regex("""(\d+(?:\.\d+)*)([.-]SNAPSHOT)?""")

    // A product prefix such as "IU-" gives null here; the IDE's BuildNumber parses it.
    fun fromStringOrNull(version: String): BuildNumber? {
      val match = pattern.matchEntire(version) ?: return null
      val numbers = match.groupValues[1].split('.').map { it.toIntOrNull() ?: return null }
      return BuildNumber(if (match.groupValues[2].isEmpty()) numbers else numbers + SNAPSHOT)
    }
  }
}
