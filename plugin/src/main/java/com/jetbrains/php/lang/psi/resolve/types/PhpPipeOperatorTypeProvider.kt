/*
 * Infers the result type of a pipe expression from its right operand alone. A closure or arrow
 * function found directly under the operand, after unwrapping parentheses, gives its own type.
 * Otherwise a method reference becomes a method signature on its qualifier's FQN, and any other
 * reference becomes a function signature. A non-reference operand gives mixed. complete and
 * getBySignature return null, so this provider handles no deferred signatures.
 */
package com.jetbrains.php.lang.psi.resolve.types

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod
import com.jetbrains.php.lang.psi.elements.PhpNamedElement
import com.jetbrains.php.lang.psi.elements.PhpReference
import com.jetbrains.php.lang.psi.elements.PipeExpression

class PhpPipeOperatorTypeProvider : PhpTypeProvider4 {
  override fun getKey(): Char = 'ᴾ'

  override fun getType(element: PsiElement?): PhpType? {
    if (element !is PipeExpression) return null

    val right = element.rightOperand ?: return null

    extractFunctionElement(right)?.let { function ->
      function.type?.let { return it }
    }

    return buildTypeFromReference(right)
  }

  override fun complete(expression: String, project: Project): PhpType? = null

  override fun getBySignature(expression: String, visited: Set<String>,
                              depth: Int,
                              project: Project): Collection<PhpNamedElement?>? {
    return null
  }

  private fun buildTypeFromReference(right: PsiElement): PhpType {
    return when {
      // The callable-method test comes after the PhpReference test, so a method reference is never
      // encoded as a plain function signature.
      right !is PhpReference -> PhpType.MIXED
      right is PhpCallableMethod -> buildCallableMethodType(right)
      else -> PhpType().add(PhpTypeSignatureKey.FUNCTION.sign(right.fqn))
    }
  }

  private fun buildCallableMethodType(method: PhpCallableMethod): PhpType {
    val classReference = method.classReference
    return when (classReference) {
      is PhpReference -> PhpType()
        .add(PhpTypeSignatureKey.METHOD.sign(PhpTypeSignatureKey.CLASS.sign("${classReference.fqn}.${method.name}")))
      else -> PhpType.MIXED
    }
  }

  private fun extractFunctionElement(element: PsiElement): Function? {
    val targetElement = when (element) {
      is ParenthesizedExpression -> element.extract()
      else -> element
    }
    // Only a Function child of the unwrapped operand counts, so an operand that is itself a plain
    // reference returns null here.
    return PhpPsiUtil.getChildByCondition(targetElement, Function.INSTANCEOF) as Function?
  }
}
