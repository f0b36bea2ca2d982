package com.jetbrains.php.wordpress.hooks;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reference from a hook callback string (add_action('init', 'my_fn'), [MyClass::class, 'run'])
 * to the functions, class or method it names, found when the reference was made.
 */
public class WPHookFunctionReference extends PhpCallbackReferenceBase {
  private final List<? extends PsiElement> myTargets;
  private final boolean myStatic;
  private PhpClass myClass;

  private WPHookFunctionReference(@NotNull StringLiteralExpression element, @NotNull List<? extends PsiElement> targets, boolean isStatic) {
    super(element, element.getValueRange(), false);
    myTargets = targets;
    myStatic = isStatic;
  }

  @Override
  public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
    return PsiElementResolveResult.createResults(myTargets);
  }

  /** True when the callback names a static method (the class is given as a string). */
  public boolean isStatic() {
    return myStatic;
  }

  /** The class of the callback method, null for a function or class reference. */
  public @Nullable PhpClass getPhpClass() {
    return myClass;
  }

  /** One reference to all the functions of the callback's name; none when there are none. */
  public static PsiReference @NotNull [] getFunctionReferences(@NotNull Collection<Function> functions, @NotNull StringLiteralExpression literal) {
    if (functions.isEmpty()) return PsiReference.EMPTY_ARRAY;
    return new PsiReference[]{new WPHookFunctionReference(literal, List.copyOf(functions), false)};
  }

  /** One reference to all the classes of the callback's name; none when there are none. */
  public static PsiReference @NotNull [] getClassReferences(@NotNull Collection<PhpClass> classes, @NotNull StringLiteralExpression literal) {
    if (classes.isEmpty()) return PsiReference.EMPTY_ARRAY;
    return new PsiReference[]{new WPHookFunctionReference(literal, List.copyOf(classes), false)};
  }

  /**
   * A reference to the method of the class; with no such method yet (null) it resolves to nothing,
   * and {@link #getPhpClass()} tells where the method belongs.
   */
  public static @NotNull PsiReference createReference(@NotNull StringLiteralExpression literal, @Nullable Method method,
                                                      @NotNull PhpClass phpClass, boolean isStatic) {
    WPHookFunctionReference reference = new WPHookFunctionReference(literal, method != null ? List.of(method) : List.of(), isStatic);
    reference.myClass = phpClass;
    return reference;
  }
}
