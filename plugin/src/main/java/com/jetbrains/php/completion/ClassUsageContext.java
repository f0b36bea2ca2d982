package com.jetbrains.php.completion;

import com.jetbrains.php.lang.psi.elements.PhpModifier;

/**
 * Where a class name being completed is used, so that only fitting classes are offered: after
 * new, in extends or implements, after instanceof, in a trait use, in an attribute, in a type, or
 * before :: (static). A use in none of these places is generic.
 */
public class ClassUsageContext extends UsageContext {
  /** A class name before ::. Shared; not to be changed. */
  public static final ClassUsageContext STATIC = new ClassUsageContext(true);

  private boolean myInNew;
  private boolean myInExtends;
  private boolean myInImplements;
  private boolean myInInstanceof;
  private boolean myInClassUse;
  private boolean myInAttribute;
  private boolean myInParameterType;
  private boolean myInFieldType;
  private boolean myInReturnType;

  public ClassUsageContext(boolean isStatic) {
    super(isStatic ? PhpModifier.State.STATIC : PhpModifier.State.DYNAMIC);
  }

  public boolean isStatic() {
    return getState() == PhpModifier.State.STATIC;
  }

  /** Used in none of the particular places: any class fits. */
  public boolean isGeneric() {
    return !isStatic() && !myInNew && !myInExtends && !myInImplements && !myInInstanceof && !myInClassUse && !myInAttribute &&
           !myInParameterType && !myInFieldType && !myInReturnType;
  }

  public boolean isInNew() {
    return myInNew;
  }

  public void setInNew(boolean inNew) {
    myInNew = inNew;
  }

  public boolean isInExtends() {
    return myInExtends;
  }

  public void setInExtends(boolean inExtends) {
    myInExtends = inExtends;
  }

  public boolean isInImplements() {
    return myInImplements;
  }

  public void setInImplements(boolean inImplements) {
    myInImplements = inImplements;
  }

  public boolean isInInstanceof() {
    return myInInstanceof;
  }

  public void setInInstanceof(boolean inInstanceof) {
    myInInstanceof = inInstanceof;
  }

  public boolean isInClassUse() {
    return myInClassUse;
  }

  public void setInClassUse(boolean inClassUse) {
    myInClassUse = inClassUse;
  }

  public boolean isInAttribute() {
    return myInAttribute;
  }

  public void setInAttribute(boolean inAttribute) {
    myInAttribute = inAttribute;
  }

  public boolean isInParameterType() {
    return myInParameterType;
  }

  public void setInParameterType(boolean inParameterType) {
    myInParameterType = inParameterType;
  }

  public boolean isInFieldType() {
    return myInFieldType;
  }

  public void setInFieldType(boolean inFieldType) {
    myInFieldType = inFieldType;
  }

  public boolean isInReturnType() {
    return myInReturnType;
  }

  public void setInReturnType(boolean inReturnType) {
    myInReturnType = inReturnType;
  }
}
