/*
 * Holds one parameter of an extracted method: its original name, an editable new name, type text,
 * a default initializer and a by-reference flag. PhpFunctionCodeGenerator renders these into
 * preview text. updateParameter copies a parsed Parameter's name, type, default and, optionally,
 * its reference flag back, then re-renders the preview. setIsReturnByRefMode reparses the current
 * preview text, so edits made through setParameterText survive a mode switch. ParameterType
 * decides how isPassByRef and isEnabled treat the flag.
 */
package com.jetbrains.php.refactoring.extractMethod;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpParameterTemplate;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExtractMethodParameterInfo implements PhpParameterTemplate {
  @NotNull
  private final ParameterType myParameterType;
  @NotNull
  private CharSequence myTypeText;
  @NotNull
  private final CharSequence myName;
  @NotNull
  protected CharSequence myNewName;
  @NotNull
  protected CharSequence myInitializer;
  /**
   * This is either rebuilt from the fields or set directly by setParameterText, and it is what
   * setIsReturnByRefMode parses back.
   */
  private String myParameterText;
  private boolean myPassByRef;
  /**
   * Read only for RETURN_BY_REF_OR_VALUE parameters, where it forces pass-by-reference.
   */
  private boolean myIsReturnByRefMode = false;

  PhpExtractMethodParameterInfo(@NotNull ParameterType parameterType, @NotNull CharSequence type, @NotNull CharSequence name,
                                boolean isPassByRef) {
    this.myParameterType = parameterType;
    this.myTypeText = type;
    this.myName = name;
    this.myNewName = name;
    this.myPassByRef = isPassByRef;
    this.myInitializer = "";
    // Built last because the generator reads the fields set above through this object.
    this.myParameterText = this.buildParameterText();
  }

  public PhpExtractMethodParameterInfo(@NotNull ParameterType parameterType, @NotNull CharSequence type, @NotNull CharSequence name,
                                       @NotNull CharSequence newName, @NotNull CharSequence initializer, boolean isPassByRef) {
    this.myParameterType = parameterType;
    this.myName = name;
    this.myTypeText = type;
    this.myNewName = newName;
    this.myInitializer = initializer;
    this.myPassByRef = isPassByRef;
    this.myParameterText = this.buildParameterText();
  }

  private String buildParameterText() {
    return PhpFunctionCodeGenerator.generateParameter(this, this.myNewName);
  }

  public CharSequence getNewName() {
    return this.myNewName;
  }

  @Override
  @NotNull
  public CharSequence getTypeText() {
    return this.myTypeText;
  }

  @Override
  @Nullable
  public CharSequence getInitializer() {
    return this.myInitializer;
  }

  @Override
  @NotNull
  public CharSequence getName() {
    return this.myName;
  }

  public boolean isEnabled(boolean isReturnByRef) {
    // RETURN_BY_REF parameters appear only when the method returns by reference, while every other
    // type is always enabled.
    return isReturnByRef || this.myParameterType != ParameterType.RETURN_BY_REF;
  }

  @Override
  public boolean isPassByRef() {
    if (this.myParameterType == ParameterType.NOT_FOR_RETURN) {
      return this.myPassByRef;
    }
    else {
      // For RETURN_BY_REF the result is always true, and for RETURN_BY_REF_OR_VALUE it is true in
      // ref mode or when the flag is set.
      return this.myParameterType != ParameterType.RETURN_BY_REF_OR_VALUE || this.myIsReturnByRefMode || this.myPassByRef;
    }
  }

  public void setParameterText(@NotNull String parameterText) {
    // The fields are not updated here, and the text is parsed back only on the next
    // setIsReturnByRefMode call.
    this.myParameterText = parameterText.trim();
  }

  public boolean nameWasChanged() {
    return !StringUtil.equals(this.myNewName, this.myName);
  }

  @Override
  public void updateParameter(@NotNull Parameter parameter) {
    this.updateParameter(parameter, true);
  }

  public void updateParameter(@NotNull Parameter parameter, boolean updatePassByRef) {
    this.myNewName = parameter.getName();
    this.myTypeText = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);
    if (updatePassByRef) {
      this.myPassByRef = parameter.isPassByRef();
    }

    PsiElement defaultValue = parameter.getDefaultValue();
    // A missing default becomes an empty string rather than null, matching the constructor's
    // initial value.
    this.myInitializer = defaultValue == null ? "" : defaultValue.getText();
    this.myParameterText = this.buildParameterText();
  }

  @Override
  @NotNull
  public String getParameterPreviewText() {
    return this.myParameterText;
  }

  @Override
  @Nullable
  public String getDefaultValue() {
    return null;
  }

  @Override
  public boolean shouldBeInitialized() {
    return false;
  }

  public void setIsReturnByRefMode(@NotNull Project project, boolean isReturnByRefMode) {
    Parameter parameter = constructParameter(project, this.myParameterText);
    // This is evaluated with the old mode. For RETURN_BY_REF_OR_VALUE, when leaving ref mode, the
    // parsed text still carries the & that the mode forced, so it is not copied into myPassByRef.
    boolean updatePassByRef = this.myParameterType != ParameterType.RETURN_BY_REF_OR_VALUE || !this.myIsReturnByRefMode;
    this.myIsReturnByRefMode = isReturnByRefMode;
    // If the text does not parse, the mode still changes but the fields and preview text stay as
    // they were.
    if (parameter != null) {
      this.updateParameter(parameter, updatePassByRef);
    }
  }

  // Parses the parameter text by wrapping it into a dummy function declaration.
  @Nullable
  private static Parameter constructParameter(@NotNull Project project, @NotNull String parameter) {
    StringBuilder builder = new StringBuilder();
    builder.append("function foo(");
    builder.append(parameter);
    builder.append("){}");
    // For example, "$a = 1" becomes "function foo($a = 1){}", and the Parameter the factory finds
    // there is returned, or null.
    return PhpPsiElementFactory.createFromText(project, Parameter.class, builder.toString());
  }

  enum ParameterType {
    RETURN_BY_REF_OR_VALUE,
    RETURN_BY_REF,
    NOT_FOR_RETURN
  }
}
