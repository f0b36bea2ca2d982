/*
 * Holds the editable state of one PHP parameter during a signature change: its position in the old
 * signature, name, type text, default value, initializer and by-reference flag. The table model
 * creates one per row, using old index -1 for a row that has no counterpart in the old signature.
 * The row item then rewrites the fields through the setters when the edited parameter text is
 * parsed.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.refactoring.changeSignature.ParameterInfo;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.refactoring.PhpParameterTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpParameterInfo implements ParameterInfo, PhpParameterTemplate {
  /**
   * Position in the original parameter list, fixed at construction; -1 marks a parameter added in
   * the dialog.
   */
  private final int myOldIndex;
  private String myName = "";
  private String myTypeText = "";
  private String myDefaultValue = "";
  private String myInitializer = "";
  private boolean myIsPassByRef = false;

  /**
   * Leaves every text field empty and the by-reference flag false, so only the index carries
   * information.
   */
  public PhpParameterInfo(int index) {
    myOldIndex = index;
  }

  public PhpParameterInfo(int oldIndex, String name, String type, String defaultValue, String initializer, boolean isPassByRef) {
    myOldIndex = oldIndex;
    myName = name;
    myTypeText = type;
    myDefaultValue = defaultValue;
    myInitializer = initializer;
    myIsPassByRef = isPassByRef;
  }

  @Override
  @NotNull
  public String getParameterPreviewText() {
    // Returns no preview text; the row item supplies the text shown in the table instead.
    return "";
  }

  @Override
  @NotNull
  public String getName() {
    return myName;
  }

  public int getOldIndex() {
    return myOldIndex;
  }

  @Override
  @Nullable
  public String getDefaultValue() {
    return myDefaultValue;
  }

  @Override
  public void updateParameter(Parameter parameter) {

  }

  @Override
  public boolean shouldBeInitialized() {
    return false;
  }

  public void setName(String name) {
    myName = name;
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
  public boolean isUseAnySingleVariable() {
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
    this.myDefaultValue = defaultValue;
  }

  public void setTypeText(String typeText) {
    this.myTypeText = typeText;
  }

  public void setIsPassByRef(boolean isPassByRef) {
    this.myIsPassByRef = isPassByRef;
  }
}
