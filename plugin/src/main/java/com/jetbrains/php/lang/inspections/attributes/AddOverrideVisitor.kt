/*
 * Reports each named PHP method that has no \Override attribute but overrides something according
 * to hasSuperMethodToOverride. The problem is anchored on the method name and offers a fix that
 * adds the attribute.
 */
package com.jetbrains.php.lang.inspections.attributes

import com.intellij.codeInspection.ProblemsHolder
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class AddOverrideVisitor(private val holder: ProblemsHolder) : PhpElementVisitor() {

  override fun visitPhpMethod(method: Method) {
    val identifier = method.nameIdentifier ?: return
    if (method.getAttributes("\\Override").isNotEmpty()) {
      return
    }

    if (hasSuperMethodToOverride(method)) {
      val message = PhpBundle.message("inspection.add.override.attribute", method.name)
      holder.registerProblem(identifier, message, PhpAddAttributeQuickFixBase("\\Override"))
    }
  }
}
