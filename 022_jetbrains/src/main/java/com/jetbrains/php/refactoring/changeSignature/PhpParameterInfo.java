/*
 * Holds the editable state of one parameter during a signature change. This covers its position in
 * the old signature, its name, type text, default value and initializer, and its by-reference and
 * variadic flags. Values come in through the constructors and plain setters, and the parameter
 * table's row item reads and updates them.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.refactoring.changeSignature.ParameterInfo;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.refactoring.PhpParameterTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpParameterInfo implements ParameterInfo, PhpParameterTemplate {
  /**
   * Position in the original parameter list. The table row item treats -1 as a parameter that did
   * not exist before.
   */
  private final int myOldIndex;
  @NotNull private String myName;
  @NotNull private String myTypeText;
  @Nullable private String myDefaultValue;
  @Nullable private String myInitializer;
  private boolean myIsPassByRef;
  private boolean myIsVariadic;

  /**
   * The short constructors set every string to an empty string rather than null and clear both
   * flags.
   */
  public PhpParameterInfo(int index) {
    myOldIndex = index;
    myName = "";
    myTypeText = "";
    myDefaultValue = "";
    myInitializer = "";
    myIsPassByRef = false;
    myIsVariadic = false;
  }

  /**
   * Stores each argument as given, with no null checks on the strings.
   */
  public PhpParameterInfo(int oldIndex, String name, String type, String defaultValue, String initializer, boolean isPassByRef, boolean isVariadic) {
    myOldIndex = oldIndex;
    myName = name;
    myTypeText = type;
    myDefaultValue = defaultValue;
    myInitializer = initializer;
    myIsPassByRef = isPassByRef;
    myIsVariadic = isVariadic;
  }

  public PhpParameterInfo(int index, String name) {
    myOldIndex = index;
    myName = name;
    myTypeText = "";
    myDefaultValue = "";
    myInitializer = "";
    myIsPassByRef = false;
    myIsVariadic = false;
  }

  /**
   * Always empty here. The table row item builds its own preview from the parameter's code text.
   */
  @Override
  @NotNull
  public String getParameterPreviewText() {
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

  /**
   * Does nothing. The table row item copies values from a parsed parameter in its own
   * updateParameter.
   */
  @Override
  public void updateParameter(Parameter parameter) {
  }

  @Override
  public boolean shouldBeInitialized() {
    // Always false here. The row item decides this from the initializer and the old index.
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
  public boolean isVariadic() {
    return myIsVariadic;
  }

  /**
   * Only false is supported, and setUseAnySingleVariable throws UnsupportedOperationException for
   * any value.
   */
  public boolean isUseAnySingleVariable() {
    return false;
  }

  public void setUseAnySingleVariable(boolean b) {
    throw new UnsupportedOperationException();
  }

  @Nullable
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
}
