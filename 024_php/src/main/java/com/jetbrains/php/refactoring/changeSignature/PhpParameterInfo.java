/*
 * Mutable holder for one parameter of the new signature: its index in the old signature, name,
 * type text, default value, initializer, and by-reference and variadic flags. The refactoring
 * reads it through the ParameterInfo and PhpParameterTemplate getters, and the setters change it.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.refactoring.changeSignature.ParameterInfo;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.refactoring.PhpParameterTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpParameterInfo implements ParameterInfo, PhpParameterTemplate {
  /**
   * The old index is the only final field; it is fixed at construction and never changes through
   * the setters.
   */
  private final int myOldIndex;
  private String myName = "";
  private String myTypeText = "";
  private String myDefaultValue = "";
  private String myInitializer = "";
  private boolean myIsPassByRef = false;
  private boolean myIsVariadic = false;

  public PhpParameterInfo(int index) {
    myOldIndex = index;
  }

  public PhpParameterInfo(int oldIndex, String name, String type, String defaultValue, String initializer,
                          boolean isPassByRef, boolean isVariadic) {
    myOldIndex = oldIndex;
    myName = name;
    myTypeText = type;
    myDefaultValue = defaultValue;
    myInitializer = initializer;
    myIsPassByRef = isPassByRef;
    myIsVariadic = isVariadic;
  }

  /**
   * The preview text is always empty, whatever the stored fields hold.
   */
  @NotNull
  public String getParameterPreviewText() {
    return "";
  }

  @NotNull
  public String getName() {
    return myName;
  }

  public int getOldIndex() {
    return myOldIndex;
  }

  @Nullable
  public String getDefaultValue() {
    return myDefaultValue;
  }

  public void updateParameter(Parameter parameter) {

  }

  /**
   * Always reports that no initialization is needed, even when an initializer string is set.
   */
  @Override
  public boolean shouldBeInitialized() {
    return false;
  }

  public void setName(String name) {
    myName = name;
  }

  @NotNull
  public String getTypeText() {
    return myTypeText;
  }

  public boolean isPassByRef() {
    return myIsPassByRef;
  }

  public boolean isVariadic() {
    return myIsVariadic;
  }

  public boolean isUseAnySingleVariable() {
    return false;
  }

  /**
   * Always throws, which matches isUseAnySingleVariable being fixed at false.
   */
  public void setUseAnySingleVariable(boolean b) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getInitializer() {
    return myInitializer;
  }

  /**
   * None of the setters checks its argument for null.
   */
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
}
