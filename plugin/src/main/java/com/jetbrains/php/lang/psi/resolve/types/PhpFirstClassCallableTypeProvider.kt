/*
 * Gives first-class callables such as `strlen(...)` or `$obj->m(...)` a `Closure` type that
 * carries parameter and return types. getType stores each callable as a signature: the provider
 * key, the wrapped base type and the wrapped callable signature. complete later splits the two
 * wrapped parts, resolves the target through PhpIndex, and turns each matching Function into a
 * parametrised type. The same builder serves closureType for closures outside this provider.
 */
package com.jetbrains.php.lang.psi.resolve.types

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction
import com.jetbrains.php.lang.psi.elements.PhpNamedElement
import com.jetbrains.php.lang.psi.elements.impl.PhpExpressionImpl

class PhpFirstClassCallableTypeProvider : PhpTypeProvider4 {

  companion object {
    /**
     * Prefixes every signature made by encodeCallableReference, so the platform routes those
     * signatures back to this provider's complete.
     */
    const val KEY: Char = '羊'

    /** A closure's type as a first-class callable's completes: the Closure with its parameters and return type. */
    @JvmStatic
    fun closureType(closure: Function): PhpType = PhpFirstClassCallableTypeProvider().buildCallableType(closure, "\\Closure")
  }

  override fun getKey(): Char = KEY

  override fun getType(element: PsiElement): PhpType? {
    if (element !is PhpCallableFunction) return null

    // A first-class callable is always a `Closure`.
    val type = encodeCallableReference(element, "\\Closure")
    // A reference with no encodable target gets no type from this provider, rather than an empty
    // one.
    return if (type.isEmpty) null else type
  }

  override fun getBySignature(
    expression: String,
    visited: Set<String>,
    depth: Int,
    project: Project
  ): Collection<PhpNamedElement> = emptyList<PhpNamedElement>()

  override fun complete(expression: String, project: Project): PhpType? {
    val signatures =
      PhpParameterBasedTypeProvider.extractSignatures(expression, 2)
    // Both the base type and the target signature must be present; anything shorter is not one of
    // this provider's signatures.
    if (signatures.size < 2) {
      return null
    }
    val baseFqn = signatures.first()
    val targetSignature = PhpParameterBasedTypeProvider.completeSubject(project, signatures[1])

    return PhpIndex.getInstance(project)
      .getBySignature(targetSignature)
      .filterIsInstance<Function>()
      .map { buildCallableType(it, baseFqn) }
      .fold(PhpType()) { acc, subType -> acc.add(subType) }
      .apply { if (isEmpty) add(baseFqn) }
      .let { if (it.isEmpty) null else it }
  }

  private fun buildCallableType(function: Function, baseFqn: String): PhpType {
    // Each parameter becomes a name plus its declared types, and the return type is appended last,
    // so `function f(int $a): string` yields `\Closure` parametrised with `$a` of int, then
    // string.
    val types = function.parameters
      .map { parameter ->
        PhpExpressionImpl.serializeAdvancedClosureParameter(
          parameter.name,
          parameter.declaredType.serializeCallableTypes(),
        )
      }
      .toMutableList()
    // The last type represents the return type of the callable.
    types.add(function.getFunctionType().serializeCallableTypes())

    return PhpType.from(PhpType.createParametrizedType(baseFqn, types))
  }

  private fun PhpType.serializeCallableTypes(): String {
    // A union such as `int|null` is collapsed into a single string, so each parameter or return
    // type fills exactly one parametrised slot.
    return StringUtil.join(this.typesWithParametrisedParts, PhpExpressionImpl.CALLABLE_PARAMS_TYPES_SEPARATOR)
  }

  private fun Function.getFunctionType(): PhpType {
    var type = this.type
    type = type.filterOut { PhpArrayFunctionsProcessorParameterTypeProvider.KEY.signed(it) }
    // A single remaining type is used as is; otherwise, if dropping unknown parts leaves exactly
    // one type, that type is used, and in any other case the whole union is kept.
    if (type.size() == 1) {
      return type
    }
    if (type.filterUnknown().size() == 1) {
      return type.filterUnknown()
    }

    return type
  }
}
