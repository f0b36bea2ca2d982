package com.jetbrains.php.blade.lang

import com.jetbrains.php.blade.injection.BladeInjectionInfo

/**
 * Represents a custom Blade directive definition provided by a plugin.
 *
 * @property name The name of the directive to be used in Blade templates.
 * @property injectionInfo The injection information used for language injection in directive parameters.
 */
data class BladeCustomDirective(
  val name: String,
  val injectionInfo: BladeInjectionInfo,
)
