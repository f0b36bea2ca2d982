/*
 * Rewrites the written set visibility of a property, declared in a class body or promoted in a
 * constructor, to the access a subclass returns. Both changeAccess overloads look up the set
 * modifier element through PhpModifierListImpl and hand it to replaceSetModifier. That method
 * parses a small class text built around getTargetAccess() and swaps the modifier element it finds
 * there in for the old one.
 */
package com.jetbrains.php.lang.intentions.changeVisibility;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.impl.PhpModifierListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Changes the write (set) visibility of a property with asymmetric visibility, as in "public private(set) $a".
 */
public abstract class PhpChangeSetVisibilityIntentionBase {
  /**
   * Subclasses pick the new set access here; its string form is spliced into the PHP text that
   * replaceSetModifier parses.
   */
  protected abstract @NotNull PhpModifier.Access getTargetAccess();

  public void changeAccess(@NotNull Field field) {
    replaceSetModifier(field.getProject(), PhpModifierListImpl.getSetOperationModifierPsiElement(field));
  }

  public void changeAccess(@NotNull Project project, @NotNull PhpPromotedFieldParameterImpl promotedProperty) {
    replaceSetModifier(project, PhpModifierListImpl.getSetOperationModifierPsiElement(promotedProperty));
  }

  /** A property without a written set visibility is left as it is. */
  private void replaceSetModifier(@NotNull Project project, @Nullable PsiElement oldModifier) {
    if (oldModifier == null) return;
    // The parsed text holds a single visibility token, the one before "(set)", so
    // tsVISIBILITY_MODIFIERS picks that element out to replace the old modifier in place.
    oldModifier.replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.tsVISIBILITY_MODIFIERS,
                                                            String.format("class A { %s(set) $a; }", getTargetAccess())));
  }
}
