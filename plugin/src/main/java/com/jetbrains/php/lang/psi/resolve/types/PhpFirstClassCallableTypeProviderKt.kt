/*
 * Encodes a first-class callable reference into deferred type signatures for
 * PhpFirstClassCallableTypeProvider. The reference is sorted into one of three forms: a method
 * reference, an unnamed call on an object that goes through `__invoke`, or a named function. Each
 * form produces zero or more signatures, and each signature is prefixed with the provider key and
 * the wrapped base type. An empty result at any step makes the whole encoding `PhpType.EMPTY`.
 */
@file:JvmName("PhpFirstClassCallableTypeProviderKt")

package com.jetbrains.php.lang.psi.resolve.types

import com.intellij.psi.PsiElement
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ClassReference
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.NewExpression
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod
import com.jetbrains.php.lang.psi.elements.PhpReference
import com.jetbrains.php.lang.psi.elements.impl.MemberReferenceImpl

fun encodeCallableReference(reference: PhpCallableFunction, baseFqn: String): PhpType {
  if (baseFqn.isEmpty()) {
    return PhpType.EMPTY
  }

  val signatures: Collection<String> = reference.collectCallableSignatures()
  if (signatures.isEmpty()) {
    return PhpType.EMPTY
  }

  // One type entry per signature; a method on a union-typed qualifier therefore gives one entry
  // per class, and complete resolves each entry on its own.
  return signatures
    .map { sig ->
      "#${PhpFirstClassCallableTypeProvider.KEY}" +
      PhpParameterBasedTypeProvider.wrap(baseFqn) +
      PhpParameterBasedTypeProvider.wrap(sig)
    }
    .fold(PhpType()) { a, b -> a.add(b) }
}

private fun PhpCallableFunction.collectCallableSignatures(): Collection<String> {
  return when {
    // Order matters: method references are checked before the empty-name test, so only non-method
    // callables without a name are treated as `__invoke` calls.
    this is PhpCallableMethod -> encodeMethodSignature(this)
    this.name.isNullOrEmpty() -> encodeInvokeSignature(this)
    else -> encodeFqnAsSignature(this)
  }
}

// Used for named function references
private fun encodeFqnAsSignature(reference: PhpCallableFunction): Collection<String> {
  val fqn = reference.getFQN()
  if (fqn.isNullOrEmpty()) {
    return emptyList()
  }

  var signature = PhpTypeSignatureKey.FUNCTION.sign(fqn)
  // An unqualified name used inside a non-root namespace may resolve to either the namespaced
  // function or the global one, so the signature is wrapped for that fallback.
  if (reference.getImmediateNamespaceName().isEmpty() &&
      reference.getNamespaceName() != "\\") {
    signature = PhpPotentialGlobalEntryTP.TYPE_KEY.sign(signature)
  }
  return listOf(signature)
}

private fun encodeMethodSignature(reference: PhpCallableMethod): Collection<String> {
  val methodName = reference.name
  if (methodName.isNullOrEmpty()) return emptyList()

  val classReference = reference.classReference
  // No signature is produced when the qualifier is missing or MemberReferenceImpl reports its
  // chain as too deep.
  if (classReference == null ||
        MemberReferenceImpl.chainIsTooDeep(classReference)) return emptyList()

  // $callable = parent::baseMethod(...)
  if (classReference is ClassReference && PhpLangUtil.isParentReference(classReference)) {
    // For `parent::`, the signature names the enclosing method's own class inside the PARENT key,
    // so the parent is looked up at resolution time. Outside a class method, the general path
    // below is used instead.
    val ctx = PhpPsiUtil.getParentOfClass(classReference as PsiElement, Function::class.java)
    val thisClass = (ctx as? Method)?.containingClass
    if (thisClass != null) {
      val classSignature = PhpTypeSignatureKey.CLASS.sign(thisClass.fqn)
      val parentCallable = PhpTypeSignatureKey.PARENT.sign(
        PhpTypeSignatureKey.METHOD.sign("$classSignature.${methodName}")
      )

      return listOf(parentCallable)
    }
  }

  // Otherwise every class type inferred for the qualifier contributes a `Class.method` signature.
  return encodeMethodSignature(classReference.getType().typesWithParametrisedParts, methodName)
}

private fun encodeInvokeSignature(reference: PhpCallableFunction): Collection<String> {
  val classReference: PhpReference = reference.getCallableReference() ?: return emptyList<String>()
  val typesWithParametrisedParts: MutableSet<String> =
    classReference.getType().typesWithParametrisedParts
  // `Closure` and `callable` entries, including parametrised forms compared case-insensitively,
  // are dropped so that only concrete classes get an `__invoke` signature.
  val typesWithoutClosureMarkers: Collection<String> =
    typesWithParametrisedParts.filterNot { isBaseCallableType(it) }

  return encodeMethodSignature(typesWithoutClosureMarkers, "__invoke")
}

private fun PhpCallableFunction.getCallableReference(): PhpReference? {
  // Parentheses are stripped so `(new Foo)(...)` reaches the NewExpression branch and resolves
  // through Foo's class reference.
  val callableExpression = PhpPsiUtil.unparenthesize(this.getFirstPsiChild())

  return when (callableExpression) {
    is NewExpression -> callableExpression.getClassReference()
    is PhpReference -> callableExpression
    else -> null
  }
}

private fun isBaseCallableType(type: String): Boolean {
  val baseType = PhpType.removeParametrisedType(type)
  return baseType.equals("\\Closure", ignoreCase = true) ||
         baseType.equals("\\callable", ignoreCase = true)
}

private fun encodeMethodSignature(
  types: Collection<String>,
  methodName: String
): Collection<String> {
  val signatures = mutableListOf<String>()
  for (type in types) {
    // Primitive types cannot have methods and are skipped.
    if (PhpType.isNotExtendablePrimitiveType(type)) {
      continue
    }

    if (type.startsWith("\\class-string")) {
      // `\class-string<\A|\B>` yields one signature per listed class, such as `\A.method` and
      // `\B.method`, each class-signed only if not already signed.
      for (classString in PhpType.getParametrizedParts(type)) {
        signatures.add(
          PhpTypeSignatureKey.METHOD.sign(
            PhpTypeSignatureKey.CLASS.signIfUnsigned(classString) + "." + methodName)
        )
      }
      continue
    }

    val typeWithClassSignature = PhpTypeSignatureKey.CLASS.signIfUnsigned(type)
    if (typeWithClassSignature.length > 2) { // '\C'
      signatures.add(PhpTypeSignatureKey.METHOD.sign(typeWithClassSignature + "." + methodName))
    }
  }

  return signatures
}
