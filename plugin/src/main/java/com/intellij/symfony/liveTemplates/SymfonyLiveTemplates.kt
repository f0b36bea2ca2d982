package com.intellij.symfony.liveTemplates

import com.intellij.codeInsight.template.impl.TemplateSettings

/**
 * True when the lowest version a Composer constraint allows is above version: "^5.2" and
 * "v6.0.1" are above "5.1.11", "~5.1" and "5.1.*" are not. Operators and a "v" prefix are skipped,
 * and "|" alternatives are read from the first one; a constraint without digits is never above.
 */
internal fun isVersionGreaterThan(constraint: String, version: String): Boolean {
  val first = constraint.substringBefore('|').trim().trimStart('^', '~', '>', '=', '<', 'v', ' ')
  val digits = Regex("^\\d+(\\.\\d+)*").find(first)?.value ?: return false
  val left = digits.split('.').map { it.toInt() }
  val right = version.split('.').map { it.toIntOrNull() ?: 0 }
  for (i in 0 until maxOf(left.size, right.size)) {
    val a = left.getOrElse(i) { 0 }
    val b = right.getOrElse(i) { 0 }
    if (a != b) return a > b
  }
  return false
}

/** Turns the live templates of the "Symfony" group on or off. */
internal fun changeSymfonyLiveTemplatesVisibility(visible: Boolean) {
  for (template in TemplateSettings.getInstance().templates) {
    if (template.groupName == "Symfony") {
      template.isDeactivated = !visible
    }
  }
}
