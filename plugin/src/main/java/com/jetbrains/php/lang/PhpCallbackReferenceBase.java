package com.jetbrains.php.lang;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reference from a string that names a PHP element in a callback, e.g. the class in
 * class_exists('Foo'). Refactorings tell such references apart from code references by this type.
 */
public abstract class PhpCallbackReferenceBase extends PsiPolyVariantReferenceBase<PsiElement> {
  protected PhpCallbackReferenceBase(@NotNull PsiElement element, boolean soft) {
    super(element, soft);
  }

  protected PhpCallbackReferenceBase(@NotNull PsiElement element, @NotNull TextRange rangeInElement, boolean soft) {
    super(element, rangeInElement, soft);
  }

  /** The range of the string's value after its last namespace separator: the name a rename replaces. */
  private static @NotNull TextRange nameAfterNamespace(@NotNull PsiElement element) {
    TextRange value = ElementManipulators.getValueTextRange(element);
    return new TextRange(value.getStartOffset() + value.substring(element.getText()).lastIndexOf('\\') + 1, value.getEndOffset());
  }

  /**
   * A reference to the classes the string names. With strict false the string only looks like a
   * class name, so the reference is soft: it is not reported when nothing resolves. Its range is the name after the namespace,
   * as in 'Shop\Money', so that a rename keeps the namespace.
   */
  public static @NotNull PhpCallbackReferenceBase createClassReference(@NotNull PsiElement element, boolean strict) {
    return new PhpCallbackReferenceBase(element, nameAfterNamespace(element), !strict) {
      @Override
      public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
        String name = PhpCallbackFunctionUtil.getCallbackString(getElement());
        if (name == null || name.isEmpty()) return ResolveResult.EMPTY_ARRAY;
        return PsiElementResolveResult.createResults(PhpIndex.getInstance(getElement().getProject()).getAnyByFQN(PhpLangUtil.toFQN(name)));
      }
    };
  }

  /**
   * A reference to the functions the string names, as in function_exists('foo'); its range is the name after the
   * namespace, as in 'Shop\cents_of', so that a rename keeps the namespace.
   */
  public static @NotNull PhpCallbackReferenceBase createFunctionReference(@NotNull PsiElement element) {
    return new PhpCallbackReferenceBase(element, nameAfterNamespace(element), false) {
      @Override
      public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
        String name = PhpCallbackFunctionUtil.getCallbackString(getElement());
        if (name == null || name.isEmpty()) return ResolveResult.EMPTY_ARRAY;
        return PsiElementResolveResult.createResults(PhpIndex.getInstance(getElement().getProject()).getFunctionsByFQN(PhpLangUtil.toFQN(name)));
      }
    };
  }

  /**
   * A reference from the member string to the method (or field) of that name in the class the class element gives:
   * a string naming it, or an expression of that class type, as in method_exists($a, 'foo') or [Foo::class, 'bar'].
   */
  public static @NotNull PhpCallbackReferenceBase createMemberReference(@NotNull PsiElement classElement,
                                                                        @NotNull PsiElement memberElement,
                                                                        boolean isMethod) {
    return new PhpCallbackReferenceBase(memberElement, false) {
      @Override
      public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
        String name = PhpCallbackFunctionUtil.getCallbackString(getElement());
        String classFqn = PhpCallbackFunctionUtil.getClassFqnByExpression(classElement);
        if (classFqn == null) classFqn = PhpCallbackFunctionUtil.getCallbackString(classElement);
        if (name == null || name.isEmpty() || classFqn == null || classFqn.isEmpty()) return ResolveResult.EMPTY_ARRAY;
        List<PhpNamedElement> members = new ArrayList<>();
        for (PhpClass phpClass : PhpIndex.getInstance(getElement().getProject()).getAnyByFQN(PhpLangUtil.toFQN(classFqn))) {
          PhpNamedElement member = isMethod ? phpClass.findMethodByName(name) : phpClass.findFieldByName(name, false);
          if (member != null) members.add(member);
        }
        return PsiElementResolveResult.createResults(members);
      }
    };
  }

  /** A reference to the variables of the enclosing function that the string names, as in compact('a'). */
  public static @Nullable PhpCallbackReferenceBase createVariableReference(@NotNull PsiElement element) {
    PhpScopeHolder scope = PhpPsiUtil.getScopeHolder(element);
    if (scope == null) return null;
    return new PhpCallbackReferenceBase(element, false) {
      @Override
      public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
        String name = PhpCallbackFunctionUtil.getCallbackString(getElement());
        if (name == null || name.isEmpty()) return ResolveResult.EMPTY_ARRAY;
        Collection<Variable> variables = new ArrayList<>();
        for (Variable variable : PsiTreeUtil.findChildrenOfType(scope, Variable.class)) {
          if (name.equals(variable.getName()) && PhpPsiUtil.getScopeHolder(variable) == scope) variables.add(variable);
        }
        return PsiElementResolveResult.createResults(variables);
      }
    };
  }
}
