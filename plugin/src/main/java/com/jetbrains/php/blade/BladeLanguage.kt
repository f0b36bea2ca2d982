package com.jetbrains.php.blade

import com.intellij.lang.Language
import com.intellij.psi.templateLanguages.TemplateLanguage

/**
 * The Blade template language: directives, echo blocks and comments over HTML and PHP text.
 */
object BladeLanguage : Language("Blade"), TemplateLanguage
