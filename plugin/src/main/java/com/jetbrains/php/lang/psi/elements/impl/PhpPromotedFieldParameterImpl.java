/*
 * Lets a promoted constructor parameter act as a Field as well. Its access comes from the
 * visibility keyword on the parameter itself, and its modifier is always implemented and
 * non-static. Its class is the one that owns the enclosing method. It counts as readonly when the
 * parameter carries its own readonly keyword or when that class is readonly.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.stubs.PhpParameterStub;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A constructor parameter with a visibility modifier (PHP 8.0): it also declares a field of the class.
 * Its modifiers stand on the parameter itself, not in a modifier list.
 */
public class PhpPromotedFieldParameterImpl extends ParameterImpl implements Field {
  public PhpPromotedFieldParameterImpl(ASTNode node) {
    super(node);
  }

  public PhpPromotedFieldParameterImpl(PhpParameterStub stub) {
    super(stub, PhpStubElementTypes.PROMOTED_FIELD_PARAMETER);
  }

  @Override
  public boolean isPromotedField() {
    return true;
  }

  @Override
  public PhpModifier.@NotNull Access getPromotedFieldAccess() {
    // Takes the first visibility keyword among the parameter's direct children; 'public', like any
    // keyword other than private or protected, falls through to PUBLIC.
    PsiElement modifier = PhpPsiUtil.getChildOfType(this, PhpTokenTypes.tsVISIBILITY_MODIFIERS);
    if (PhpPsiUtil.isOfType(modifier, PhpTokenTypes.kwPRIVATE)) return PhpModifier.Access.PRIVATE;
    if (PhpPsiUtil.isOfType(modifier, PhpTokenTypes.kwPROTECTED)) return PhpModifier.Access.PROTECTED;
    return PhpModifier.Access.PUBLIC;
  }

  @Override
  public @NotNull PhpModifier getModifier() {
    return PhpModifier.instance(getPromotedFieldAccess(), PhpModifier.Abstractness.IMPLEMENTED, PhpModifier.State.DYNAMIC);
  }

  @Override
  public @Nullable PhpClass getContainingClass() {
    // The nearest enclosing Method is taken to be the constructor; a parameter outside any method
    // has no class.
    Method constructor = PhpPsiUtil.getParentOfClass(this, Method.class);
    return constructor != null ? constructor.getContainingClass() : null;
  }

  @Override
  public boolean isConstant() {
    return false;
  }

  /** The keyword stands among the parameter's own modifiers, or the class is readonly. */
  @Override
  public boolean isReadonly() {
    if (FieldImpl.getReadonlyKeyword(this) != null) return true;
    // Reached only when the parameter has no readonly keyword of its own.
    PhpClass containingClass = getContainingClass();
    return containingClass != null && containingClass.isReadonly();
  }
}
