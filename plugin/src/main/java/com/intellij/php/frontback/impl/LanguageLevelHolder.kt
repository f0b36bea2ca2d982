/*
 * A serializable wrapper around one PHP language level, the value LanguageLevelFlow emits.
 */
package com.intellij.php.frontback.impl

import com.jetbrains.php.config.PhpLanguageLevel
import kotlinx.serialization.Serializable

@Serializable
class LanguageLevelHolder(
  val languageLevel: PhpLanguageLevel,
)
