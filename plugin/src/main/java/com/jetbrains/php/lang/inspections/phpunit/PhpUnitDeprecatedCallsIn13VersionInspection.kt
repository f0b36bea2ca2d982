/*
 * Reports calls to a method named any whose resolved targets all belong to
 * PHPUnit\Framework\TestCase, when the project's PHPUnit version check for 13 passes, by flagging
 * the method name with a deprecation message.
 */
package com.jetbrains.php.lang.inspections.phpunit

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor
import com.jetbrains.php.phpunit.PhpUnitUtil

private const val ANY_MATCHER = "any"

class PhpUnitDeprecatedCallsIn13VersionInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpMethodReference(reference: MethodReference) {
        // The checks run cheapest first: a name comparison, then the project version, then
        // resolution.
        if (reference.name != ANY_MATCHER) return
        if (!PhpUnitUtil.atLeastPhpUnit13(holder.project)) return
        if (!reference.resolvesToTestCase()) return

        // Only the name identifier is highlighted; a reference without a name node is skipped.
        val identifier = reference.nameNode?.psi ?: return
        holder.registerProblem(identifier, PhpBundle.message("inspection.phpunit.any.matcher.deprecated"))
      }
    }
  }

  private fun MethodReference.resolvesToTestCase(): Boolean {
    val methods = multiResolveStrict(Method::class.java)
    val classes = methods.mapNotNull { it.containingClass }
    // No resolved targets, or targets without a containing class, give false; if any target lies
    // in a class other than TestCase the call is not reported.
    return classes.isNotEmpty() && classes.all { it.fqn == "\\PHPUnit\\Framework\\TestCase" }
  }
}
