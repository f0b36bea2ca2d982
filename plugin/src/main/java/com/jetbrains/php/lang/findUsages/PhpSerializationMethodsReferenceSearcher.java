/*
 * Reports calls to PHP's global serialize and unserialize functions as usages of a class's
 * serialization methods. The search is limited to __serialize and __unserialize, and to serialize
 * and unserialize only when a super member comes from the \Serializable interface. Call offsets
 * come from the serialize-call index. A call is accepted when its first argument's type includes
 * the method's class and the called function matches the method's direction. For example,
 * serialize($user) with $user typed \User counts for \User::__serialize but not for
 * \User::__unserialize.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.ObjectUtils;
import com.intellij.util.indexing.ID;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpSerializeFunctionCallsOffsetsIndex;

import gnu.trove.TIntArrayList;

import org.jetbrains.annotations.NotNull;

public class PhpSerializationMethodsReferenceSearcher extends PhpMethodReferenceAtOffsetSearcher {
  @Override
  @NotNull
  protected ID<Boolean, TIntArrayList> getReferenceOffsetIndexKey() {
    return PhpSerializeFunctionCallsOffsetsIndex.KEY;
  }

  @Override
  protected boolean isMethodToSearch(@NotNull Method method) {
    String name = method.getName();

    // Names are compared case-insensitively, matching PHP's case-insensitive method names.
    return name.equalsIgnoreCase("__serialize") ||
           name.equalsIgnoreCase("__unserialize") ||
           ((name.equalsIgnoreCase("serialize") || name.equalsIgnoreCase("unserialize")) && methodFromSerializableInterface(method));
  }

  private static boolean methodFromSerializableInterface(@NotNull Method method) {
    // Ref lets the callback record a result; it stays FALSE when no super member belongs to
    // \Serializable.
    Ref<Boolean> res = new Ref<>(Boolean.FALSE);

    PhpClassHierarchyUtils.processSuperMembers(method, (classMember, subClass, baseClass) -> {
      if (baseClass.isInterface() && PhpLangUtil.equalsClassNames(baseClass.getFQN(), "\\Serializable")) {
        res.set(Boolean.TRUE);
        // Returning false ends the hierarchy walk at the first matching interface.
        return false;
      }

      return true;
    });

    // Identity comparison holds because only the Boolean.TRUE constant is ever stored.
    return res.get() == Boolean.TRUE;
  }

  @NotNull
  @Override
  protected Condition<? super PsiElement> getReferenceCondition() {
    // Only function-call nodes serve as reference holders during the upward climb.
    return FunctionReference.INSTANCEOF;
  }

  @Override
  protected boolean isReferenceTo(@NotNull PsiReference reference, @NotNull Method elementToSearch) {
    // The argument-type check runs first and needs no resolve; both checks must pass.
    return functionReferenceArgumentReferenceToContainingClass(reference, elementToSearch) &&
           referenceNameMatchesCorrespondingMethodName(reference, elementToSearch);
  }

  private static boolean referenceNameMatchesCorrespondingMethodName(@NotNull PsiReference reference, @NotNull Method elementToSearch) {
    // An unresolved call, or one resolving to something other than a function, is rejected.
    Function referenceFunction = ObjectUtils.tryCast(reference.resolve(), Function.class);
    if (referenceFunction == null) return false;

    String referenceFunctionFqn = referenceFunction.getFQN();
    String methodName = elementToSearch.getName();

    if (PhpLangUtil.equalsClassNames(referenceFunctionFqn, "\\serialize")) {
      return methodName.equalsIgnoreCase("serialize") || methodName.equalsIgnoreCase("__serialize");
    }
    if (PhpLangUtil.equalsClassNames(referenceFunctionFqn, "\\unserialize")) {
      return methodName.equalsIgnoreCase("unserialize") || methodName.equalsIgnoreCase("__unserialize");
    }
    return false;
  }

  private static boolean functionReferenceArgumentReferenceToContainingClass(@NotNull PsiReference reference,
                                                                             @NotNull Method elementToSearch) {
    if (!(reference instanceof FunctionReference)) return false;

    // Only the first argument is considered; a call whose first argument is missing or not a typed
    // element is rejected.
    PhpTypedElement referenceArgument = ObjectUtils.tryCast(((FunctionReference)reference).getParameter(0), PhpTypedElement.class);
    if (referenceArgument == null) return false;

    PhpClass methodContainingClass = elementToSearch.getContainingClass();
    // A method with no containing class cannot be matched.
    if (methodContainingClass == null) return false;

    return hasClassFqnInType(referenceArgument, methodContainingClass.getFQN());
  }

  private static boolean hasClassFqnInType(PhpTypedElement referenceArgument, String classFqn) {
    // The type is globalized against the project and must contain the class FQN string exactly; a
    // union such as \A|\B therefore matches methods of both \A and \B.
    return referenceArgument.getType().global(referenceArgument.getProject()).getTypes().contains(classFqn);
  }
}
