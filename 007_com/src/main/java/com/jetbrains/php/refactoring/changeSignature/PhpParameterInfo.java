/*
 * Describes one parameter of a PHP function for a change-signature refactoring: the position it
 * held before the change, plus an editable name, type text, default value, initializer, and
 * by-reference and variadic flags. The constructors fill these fields, setters change every field
 * except the old index, and the getters report them through ParameterInfo and
 * PhpParameterTemplate.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.refactoring.changeSignature.ParameterInfo;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.refactoring.PhpParameterTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpParameterInfo implements ParameterInfo, PhpParameterTemplate {
  /**
   * Set only in the constructors and never changed afterwards; it is the only field without a
   * setter, so it keeps this entry tied to its original position.
   */
  private final int myOldIndex;
  /**
   * String fields start empty rather than null, so the one- and two-argument constructors leave
   * the NotNull getters returning empty text; the seven-argument constructor stores its arguments
   * as given.
   */
  private String myName        = "";
  private String myTypeText    = "";
  private String myDefaultValue= "";
  private String myInitializer = "";
  /**
   * Protected, unlike the other fields, so subclasses can read or set it directly.
   */
  protected boolean myIsPassByRef = false;
  private boolean myIsVariadic = false;

  public PhpParameterInfo(int oldIndex) {
    myOldIndex = oldIndex;
  }

  public PhpParameterInfo(int oldIndex, String name, String type, String defaultValue, String initializer, boolean isPassByRef, boolean isVariadic) {
    myOldIndex = oldIndex;
    myName = name;
    myTypeText = type;
    myDefaultValue = defaultValue;
    myInitializer = initializer;
    myIsPassByRef = isPassByRef;
    myIsVariadic = isVariadic;
  }

  /**
   * use this constructor if old index == new index
   */
  public PhpParameterInfo(int index, String name) {
    myOldIndex = index;
    myName = name;
  }

  @NotNull
  @Override
  public String getParameterPreviewText() {
    // No preview text is produced for this parameter.
    return "";
  }

  @NotNull
  @Override
  public String getName() {
    return myName;
  }

  @Override
  public int getOldIndex() {
    return myOldIndex;
  }

  @Nullable
  @Override
  public String getDefaultValue() {
    return myDefaultValue;
  }

  @Override
  public void updateParameter(Parameter param) {
    // intentionally does nothing
  }

  @Override
  public boolean shouldBeInitialized() {
    // Returns false for every instance.
    return false;
  }

  public void setName(String name) {
    this.myName = name;
  }

  @NotNull
  @Override
  public String getTypeText() {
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

  @Override
  public boolean isUseAnySingleVariable() {
    // Always false, and setUseAnySingleVariable throws instead of changing it.
    return false;
  }

  @Override
  public void setUseAnySingleVariable(boolean b) {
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
    this.myIsVariadic = isVariadic;
  }
}
