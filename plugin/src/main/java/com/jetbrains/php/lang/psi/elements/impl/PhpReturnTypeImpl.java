package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;

/**
 * The type written after a function's parameter list (RETURN_TYPE); the function's @return tag documents it.
 */
public class PhpReturnTypeImpl extends PhpTypeDeclarationImpl implements PhpReturnType {
  public PhpReturnTypeImpl(ASTNode node) {
    super(node);
  }

  /**
   * The types the declaration names; a primitive ("int", read as a class of the namespace) is taken as the primitive, as
   * for parameter types.
   */
  @Override
  public @NotNull PhpType getType() {
    return ParameterImpl.transformPrimitiveTypes(getProject(), super.getType()).createImmutableType();
  }

  /** The first type the declaration names. */
  @Override
  public @NotNull ClassReference getClassReference() {
    return getClassReferences().get(0);
  }

  @Override
  public PhpDocTag getDocTag() {
    PhpDocComment comment = getParent() instanceof Function ? ((Function)getParent()).getDocComment() : null;
    return comment != null ? comment.getReturnTag() : null;
  }
}
