package com.jetbrains.php.lang.inspections.reference.elements;

import com.jetbrains.php.lang.inspections.reference.visitors.PhpRefVisitor;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A field or class constant of the reference graph. */
public class PhpRefField extends PhpRefClassMemberImpl {
  private PhpRefField myRefMirror;

  public PhpRefField(@NotNull String name, @Nullable PhpPsiElement field, @Nullable PhpRefClass ownerClass) {
    super(name, field, ownerClass);
  }

  public boolean isConstant() {
    return getPhpElement() instanceof Field field && field.isConstant();
  }

  /** The promoted constructor parameter that declares the same field, or the field of such a parameter. */
  public @Nullable PhpRefField getRefMirror() {
    return myRefMirror;
  }

  public void setRefMirror(@Nullable PhpRefField refMirror) {
    myRefMirror = refMirror;
  }

  @Override
  protected void accept(@NotNull PhpRefVisitor visitor) {
    visitor.visitRefField(this);
  }
}
