package com.jetbrains.php.lang.psi.resolve.types.exclusions

import com.intellij.psi.PsiElement
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiModificationTracker
import com.jetbrains.php.lang.psi.PhpFile
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.PhpClass

/**
 * Excludes type inference for compiled Twig templates.
 *
 * Compiled Twig templates are generated PHP classes whose names start with
 * __TwigTemplate_ and that extend \Twig\Template.
 */
class CompiledTwigTemplateExclusion : PhpTypeInferenceExclusion {

  private companion object {
    private const val TWIG_TEMPLATE_PREFIX = "__TwigTemplate_"
    private const val TWIG_TEMPLATE_FQN = "\\Twig\\Template"
    private const val TWIG_TEMPLATE_LEGACY_FQN = "\\Twig_Template"
    private const val TWIG_DISPLAY_METHOD = "doDisplay"
    private const val TWIG_GET_TEMPLATE_NAME = "getTemplateName"
    private const val TWIG_GET_DEBUG_INFO = "getDebugInfo"
  }

  override fun isExcludedFromTypeInference(context: PsiElement): Boolean {
    // Elements with no containing PHP file are never excluded.
    val containingFile = context.containingFile as? PhpFile ?: return false
    return isCompiledTwigTemplateFile(containingFile)
  }

  /**
   * Checks if the file contains a compiled Twig template class.
   * Results are cached per file.
   */
  private fun isCompiledTwigTemplateFile(file: PhpFile): Boolean {
    return CachedValuesManager.getCachedValue(file) {
      // The file matches if any one of its classes matches; a file with no matching class yields
      // false.
      val result = PhpPsiUtil.findClass(file) { phpClass ->
        isCompiledTwigTemplateClass(phpClass)
      } != null
      // The cached result is dropped on any PSI change, so editing the class name or its methods
      // is seen on the next query.
      CachedValueProvider.Result.create(result, PsiModificationTracker.MODIFICATION_COUNT)
    }
  }

  /**
   * Checks if the given class is a compiled Twig template.
   *
   * A class is considered a compiled Twig template if:
   * 1. Its name starts with "__TwigTemplate_"
   * 2. It has a doDisplay method and either getTemplateName or getDebugInfo
   * 3. It has no superclass or extends \Twig\Template (or \Twig_Template)
   */
  private fun isCompiledTwigTemplateClass(phpClass: PhpClass): Boolean {
    val className = phpClass.name ?: return false

    // The prefix check is case-sensitive and runs first, which skips the method lookups for
    // ordinary classes.
    if (!className.startsWith(TWIG_TEMPLATE_PREFIX)) {
      return false
    }

    // Check for characteristic methods of compiled templates
    val hasDoDisplay = phpClass.findOwnMethodByName(TWIG_DISPLAY_METHOD) != null
    val hasGetTemplateName = phpClass.findOwnMethodByName(TWIG_GET_TEMPLATE_NAME) != null
    val hasGetDebugInfo = phpClass.findOwnMethodByName(TWIG_GET_DEBUG_INFO) != null

    // Require doDisplay and either getTemplateName or getDebugInfo
    if (!hasDoDisplay || (!hasGetTemplateName && !hasGetDebugInfo)) {
      return false
    }

    // Verify it extends Twig Template class (if it declares a superclass)
    val superFqn = phpClass.superFQN
    // A class with no declared parent still passes. Only a parent other than the two listed names
    // rejects it, and the match is exact, including the leading backslash.
    if (superFqn != null && superFqn != TWIG_TEMPLATE_FQN && superFqn != TWIG_TEMPLATE_LEGACY_FQN) {
      return false
    }

    return true
  }
}
