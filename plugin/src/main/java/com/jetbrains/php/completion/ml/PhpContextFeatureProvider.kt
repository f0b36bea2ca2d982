/*
 * Gives completion ranking one categorical feature, "scope". It finds the nearest ancestor of the
 * lookup's element that is a class or scope holder. That ancestor's kind becomes a PhpElementScope
 * value. Methods are split by whether they are static.
 */
package com.jetbrains.php.completion.ml

import com.intellij.codeInsight.completion.ml.ContextFeatureProvider
import com.intellij.codeInsight.completion.ml.MLFeatureValue
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.openapi.util.Condition
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.php.codeInsight.PhpScopeHolder
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.PhpNamespace

class PhpContextFeatureProvider : ContextFeatureProvider {

  /**
   * Stops the parent search at the first class or scope holder. Namespaces, functions, fragments
   * and files are recognised below only if they match this test.
   */
  private val PHP_SCOPE_CONDITION: Condition<PsiElement> = Condition<PsiElement> { e: PsiElement ->
    e is PhpClass || e is PhpScopeHolder
  }

  override fun getName(): String = "php_position"
  override fun calculateFeatures(lookup: Lookup): Map<String, MLFeatureValue> {
    // A lookup with no PSI element yields no features at all, rather than OTHER.
    val element = lookup.psiElement ?: return emptyMap()

    return hashMapOf("scope" to MLFeatureValue.categorical(findElementScope(element)))
  }

  private fun findElementScope(element: PsiElement): PhpElementScope {
    // When no ancestor matches, the result is null and falls through to OTHER.
    val scope: PsiElement? = PhpPsiUtil.getParentByCondition(element, PHP_SCOPE_CONDITION)
    if (scope is PhpExpressionCodeFragment) return PhpElementScope.CODE_FRAGMENT
    if (scope is PhpNamespace) return PhpElementScope.NAMESPACE
    if (scope is PhpClass) return PhpElementScope.CLASS
    // Method is tested before Function, so an element that is both is reported as a method kind.
    if (scope is Method) return findMethodScope(scope)
    if (scope is Function) return PhpElementScope.FUNCTION
    if (scope is PsiFile) return PhpElementScope.FILE
    return PhpElementScope.OTHER
  }

  private fun findMethodScope(scope: Method) =
    if (scope.isStatic) PhpElementScope.STATIC_METHOD
    else PhpElementScope.METHOD
}
