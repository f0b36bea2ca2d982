/*
 * Holds one parameter of a signature change as plain mutable state: its old position, name, type
 * text and resolved type, default value, initializer, and by-reference and variadic flags. It
 * serves both the platform ParameterInfo contract and PhpParameterTemplate; getName and
 * getTypeText pass through to getNameText and getTypeTextValue. Fields start as empty strings,
 * false and PhpType.EMPTY unless a constructor sets them.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.intellij.refactoring.changeSignature.ParameterInfo;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.refactoring.PhpParameterTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpParameterInfo implements ParameterInfo, PhpParameterTemplate {
  /**
   * The dialog treats -1 as a parameter that did not exist before the change.
   */
  private final int myOldIndex;
  private String  myName          = "";
  private String  myTypeText      = "";
  private String  myDefaultValue  = "";
  private String  myInitializer   = "";
  private boolean myIsPassByRef   = false;
  private boolean myIsVariadic    = false;
  private PhpType myType          = PhpType.EMPTY;

  public PhpParameterInfo(int index) {
    myOldIndex = index;
  }

  public PhpParameterInfo(int oldIndex, String name, String typeText, String defaultValue, String initializer, boolean isPassByRef, boolean isVariadic) {
    myOldIndex = oldIndex;
    myName = name;
    myTypeText = typeText;
    myDefaultValue = defaultValue;
    myInitializer = initializer;
    myIsPassByRef = isPassByRef;
    myIsVariadic = isVariadic;
  }

  /** The info of an existing parameter at its old index, read as the method descriptor reads it. */
  public PhpParameterInfo(int oldIndex, @NotNull Parameter parameter) {
    // Watch the argument order: the PSI default value text is stored as the initializer, and the
    // default value is left empty. A parameter with no default gets an empty initializer.
    this(oldIndex, parameter.getName(), com.jetbrains.php.refactoring.PhpRefactoringUtil.getParameterTypeDeclarationString(parameter), "",
         parameter.getDefaultValue() != null ? parameter.getDefaultValue().getText() : "", parameter.isPassByRef(), parameter.isVariadic());
  }

  public PhpParameterInfo(int oldIndex, String name, String typeText, PhpType type, String defaultValue, String initializer,
                          boolean isPassByRef, boolean isVariadic) {
    this(oldIndex, name, typeText, defaultValue, initializer, isPassByRef, isVariadic);
    // The seven-argument constructor leaves the type as PhpType.EMPTY, so it is set here
    // afterwards.
    myType = type;
  }

  /** The resolved PHP type of the type text; empty until set. */
  public PhpType getType() {
    return myType;
  }

  /**
   * Both values are set together so the resolved type and its text match.
   */
  public void setType(PhpType type, String typeText) {
    myType = type;
    myTypeText = typeText;
  }

  public PhpParameterInfo(final int index, final String name) {
    myOldIndex = index;
    myName = name;
  }

  @Override
  public boolean shouldBeInitialized() {
    // This always returns false, and getParameterPreviewText always returns an empty string.
    return false;
  }

  @NotNull
  @Override
  public String getParameterPreviewText() {
    return "";
  }

  @NotNull
  public String getNameText() {
    return myName;
  }

  public int getOldIndex() {
    return myOldIndex;
  }

  @Nullable
  @Override
  public String getDefaultValue() {
    return myDefaultValue;
  }

  public void setName(final String _name) {
    myName = _name;
  }

  @NotNull
  public String getTypeTextValue() {
    return myTypeText;
  }

  @Override
  public boolean isPassByRef() {
    return myIsPassByRef;
  }

  @Override
  public boolean isVariadic() {
    return myIsVariadic;
  }

  public boolean isUseAnySingleVariable() {
    return false;
  }

  public void setUseAnySingleVariable(final boolean b) {
    // Any call throws, and isUseAnySingleVariable above always returns false.
    throw new UnsupportedOperationException();
  }

  @Override
  public String getInitializer() {
    return myInitializer;
  }

  public void setInitializer(String initializer) {
    myInitializer = initializer;
  }

  public void setDefaultValue(String defaultValue) {
    myDefaultValue = defaultValue;
  }

  public void setTypeText(String typeText) {
    myTypeText = typeText;
  }

  public void setIsPassByRef(boolean isPassByRef) {
    myIsPassByRef = isPassByRef;
  }

  public void setVariadic(boolean isVariadic) {
    myIsVariadic = isVariadic;
  }

  @Override
  public void updateParameter(Parameter parameter) {
  }

  @NotNull
  @Override
  public String getName() {
    return getNameText();
  }

  @NotNull
  @Override
  public String getTypeText() {
    return getTypeTextValue();
  }
}
