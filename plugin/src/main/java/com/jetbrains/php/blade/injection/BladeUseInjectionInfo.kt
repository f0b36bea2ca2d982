/*
 * Injects PHP into a Blade directive parameter as a PHP use statement. register passes
 * translatable children to doRegister with a cached description of the parameter's ranges.
 * doRegister adds the first-part ranges, then the alias ranges after an inserted " as ". The
 * prefix goes before the first piece and the PHP suffix after the last. With no ranges, the whole
 * element is one place.
 */
package com.jetbrains.php.blade.injection

import com.intellij.lang.injection.MultiHostRegistrar
import com.intellij.psi.PsiElement
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.jetbrains.php.blade.psi.BladePsiLanguageInjectionHost
import com.jetbrains.php.blade.psi.BladeTokenTypes
import com.jetbrains.php.blade.psi.BladeTranslatableElement

class BladeUseInjectionInfo() : BladeInjectionInfo("<?php\nuse ", ";?>", BladeTokenTypes.DIRECTIVE_PARAMETER_CONTENT) {
  override fun getBladePrefixLength(): Int = 1
  override fun getBladeSuffixLength(): Int = 1
  override fun isConfigurable(): Boolean = false

  override fun register(
    registrar: MultiHostRegistrar,
    host: BladePsiLanguageInjectionHost,
    child: PsiElement,
    prefix: String,
  ) {
    // Other children get no injection.
    if (child !is BladeTranslatableElement) return

    doRegister(getInjectionDescription(child), registrar, host, child, prefix + phpPrefix)
  }

  fun doRegister(
    description: BladeInjectInjectionInfo.InjectionDescription,
    registrar: MultiHostRegistrar,
    host: BladePsiLanguageInjectionHost,
    translatableElement: BladeTranslatableElement,
    prefix: String,
  ) {
    val firstRanges = description.firstPartRanges
    val alias = description.secondPartRanges
    if (firstRanges.isEmpty() && alias.isEmpty()) {
      registrar.addPlace(prefix, phpSuffix, host, translatableElement.textRange)
      return
    }
    if (firstRanges.isNotEmpty()) {
      for (i in firstRanges.indices) {
        // Each range is shifted by the element's text offset before it is registered.
        val afterStripOfWrappingQuotes = firstRanges[i].shiftRight(translatableElement.textOffset)
        val prefix = if (i == 0) prefix else null
        // Only the last first-part range is closed, and only when no alias follows; two ranges and
        // no alias put the prefix on range 0 and the suffix on range 1.
        val suffix = if (i == firstRanges.size - 1 && alias.isEmpty()) phpSuffix else null
        registrar.addPlace(prefix, suffix, host, afterStripOfWrappingQuotes)
      }
    }
    if (alias.isNotEmpty()) {
      for (i in alias.indices) {
        val intellijIdeaRulezzRange = alias[i].shiftRight(translatableElement.textOffset)
        val prefix = if (i == 0) {
          // The first alias piece carries " as ", plus the full prefix when no first part opened
          // the statement.
          if (firstRanges.isEmpty()) prefix + USE_AS_ALIAS_MIDDLE_PART else USE_AS_ALIAS_MIDDLE_PART
        }
        else null
        val suffix = if (i == alias.size - 1) phpSuffix else null
        registrar.addPlace(prefix, suffix, host, intellijIdeaRulezzRange)
      }
    }
  }

  private fun getInjectionDescription(host: BladeTranslatableElement): BladeInjectInjectionInfo.InjectionDescription {
    // Cached per element with the element itself as dependency, so a change to it recomputes the
    // description.
    return CachedValuesManager.getManager(host.project).getCachedValue(host, INJECTION_DESCRIPTION, {
      CachedValueProvider.Result.create(BladeInjectInjectionInfo.createInjectionDescription(host), host)
    }, false)
  }
}
