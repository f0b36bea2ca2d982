/*
 * Describes one declared parameter: how it is passed (optional, variadic, by reference), whether
 * it is a promoted constructor field and with which access, its default value and doc tag, and its
 * declared, doc, local and inferred types.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayFactory;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.psi.elements.PhpModifier.Access;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A parameter of a function, method or closure.
 */
public interface Parameter extends PhpNamedElement, RWAccess, PhpAttributesOwner, PhpTypeDeclarationOwner {
  Parameter[] EMPTY_ARRAY = new Parameter[0];

  Condition<PsiElement> INSTANCEOF = element -> element instanceof Parameter;

  boolean isOptional();

  boolean isVariadic();

  boolean isPassByRef();

  boolean isPromotedField();

  PhpModifier.@NotNull Access getPromotedFieldAccess();

  @NotNull PhpType getDeclaredType();

  @NotNull PhpType getDocType();

  @NotNull PhpType getLocalType();

  @Nullable PsiElement getDefaultValue();

  @Nullable String getDefaultValuePresentation();

  @Nullable PhpDocParamTag getDocTag();

  @Override
  @Nullable PhpParameterType getTypeDeclaration();

  /**
   * Returns the shared EMPTY_ARRAY for a count of zero and a new array of that length otherwise,
   * so empty results allocate nothing.
   */
  ArrayFactory<Parameter> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new Parameter[count];

  @NotNull PhpType getInferredType();

  /**
   * Whether the parameter may be left out in a call with the given arguments.
   */
  boolean isOptional(@NotNull List<? extends PsiElement> arguments);
}
