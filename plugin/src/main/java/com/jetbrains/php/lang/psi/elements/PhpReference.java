package com.jetbrains.php.lang.psi.elements;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * A name in PHP code that refers to declarations: a class, function, constant, member or variable reference.
 */
public interface PhpReference extends PhpPsiElement, PsiPolyVariantReference, PhpTypedElement, PhpExpression {
  @Nullable String getName();

  @Nullable CharSequence getNameCS();

  @Nullable ASTNode getNameNode();

  /**
   * The namespace written before the name, ending with a backslash.
   */
  @NotNull String getNamespaceName();

  @NotNull String getImmediateNamespaceName();

  /**
   * Whether the name is written fully qualified (starts with a backslash).
   */
  boolean isAbsolute();

  @NotNull String getFQN();

  /**
   * The signature by which the type engine resolves this reference.
   */
  default @NotNull String getSignature() {
    // An element gives its signature either whole or in parts; alternatives are joined by '|'.
    return String.join("|", getSignatureParts());
  }

  /**
   * Declarations found in the same scope (the file), without the index.
   */
  @NotNull Collection<? extends PhpNamedElement> resolveLocal();

  @NotNull PhpType resolveLocalType();

  /**
   * Declarations found through the project's index.
   */
  @NotNull Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode);

  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpReference;

  /**
   * The signature split into its parts, one per alternative.
   */
  default @NotNull Collection<String> getSignatureParts() {
    String signature = getSignature();
    return signature.isEmpty() ? java.util.List.of() : java.util.List.of(signature.split("\\|"));
  }

  /**
   * The elements this reference resolves to that are of the given class.
   */
  default <T extends PsiElement> @NotNull Collection<T> multiResolveStrict(@NotNull Class<T> aClass) {
    java.util.List<T> result = new java.util.ArrayList<>();
    for (com.intellij.psi.ResolveResult r : multiResolve(false)) {
      if (r.isValidResult() && aClass.isInstance(r.getElement())) result.add(aClass.cast(r.getElement()));
    }
    return result;
  }
}
