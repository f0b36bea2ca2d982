/*
 * Holds one parameter of a method being extracted and keeps a ready-made preview of its
 * declaration text, built by PhpFunctionCodeGenerator from this object's type, name, initializer
 * and by-reference flag. Editing goes two ways: updateParameter copies values out of a parsed
 * Parameter and rebuilds the preview, while setParameterText stores raw text that
 * setIsReturnByRefMode later re-parses through constructParameter. The ParameterType decides
 * whether the return-by-reference mode switch can force the parameter to be passed by reference,
 * and whether it is offered at all.
 */
package com.jetbrains.php.refactoring.extractMethod;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpParameterTemplate;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public class PhpExtractMethodParameterInfo implements PhpParameterTemplate {

  /**
   * Tells how a parameter relates to the extracted method's result, which controls isEnabled and
   * isPassByRef.
   */
  enum ParameterType {
    RETURN_BY_REF_OR_VALUE,
    RETURN_BY_REF,
    NOT_FOR_RETURN
  }

  private final ParameterType myParameterType;

  private CharSequence myName;
  private CharSequence myTypeText;
  protected CharSequence myNewName;
  protected CharSequence myInitializer;
  private String myParameterText;
  private boolean myPassByRef;
  /**
   * Return-by-reference mode of the extracted method as last set through setIsReturnByRefMode; it
   * only affects RETURN_BY_REF_OR_VALUE parameters.
   */
  private boolean myIsReturnByRefMode;
  private @Nullable PhpPsiElement myInputVariable;

  PhpExtractMethodParameterInfo(@NotNull ParameterType parameterType, @NotNull CharSequence type,
                                @NotNull CharSequence name, boolean isPassByRef, @Nullable PhpPsiElement inputVariable) {
    myIsReturnByRefMode = false;
    myParameterType = parameterType;
    myName = name;
    myTypeText = type;
    myNewName = name;
    myInitializer = "";
    myPassByRef = isPassByRef;
    // The generator reads this object's getters, so the type, name, initializer and by-ref flag
    // must be assigned before this call.
    myParameterText = buildParameterText();
    myInputVariable = inputVariable;
  }

  @TestOnly
  public PhpExtractMethodParameterInfo(@NotNull ParameterType parameterType, @NotNull CharSequence type,
                                       @NotNull CharSequence name, @NotNull CharSequence newName, @NotNull CharSequence initializer,
                                       boolean passByRef) {
    myIsReturnByRefMode = false;
    myParameterType = parameterType;
    myName = name;
    myTypeText = type;
    myNewName = newName;
    myInitializer = initializer;
    myPassByRef = passByRef;
    myParameterText = buildParameterText();
  }

  private String buildParameterText() {
    return PhpFunctionCodeGenerator.generateParameter(this, myNewName);
  }

  public CharSequence getNewName() {
    return myNewName;
  }

  public @Nullable PhpPsiElement getInputVariable() {
    return myInputVariable;
  }

  @Override
  public @NotNull CharSequence getName() {
    return myName;
  }

  /**
   * A RETURN_BY_REF parameter is enabled only while return by reference is on; every other kind is
   * always enabled.
   */
  public boolean isEnabled(boolean isReturnByRef) {
    return isReturnByRef || myParameterType != ParameterType.RETURN_BY_REF;
  }

  @Override
  public @NotNull CharSequence getTypeText() {
    return myTypeText;
  }

  @Override
  public @Nullable CharSequence getInitializer() {
    return myInitializer;
  }

  @Override
  public boolean isPassByRef() {
    // NOT_FOR_RETURN uses the stored flag alone, RETURN_BY_REF is always by reference, and
    // RETURN_BY_REF_OR_VALUE is by reference when the mode is on or the stored flag is set.
    return myParameterType == ParameterType.NOT_FOR_RETURN
           ? myPassByRef
           : myParameterType != ParameterType.RETURN_BY_REF_OR_VALUE || myIsReturnByRefMode || myPassByRef;
  }

  @Override
  public boolean isVariadic() {
    return false;
  }

  public void setParameterText(@NotNull String parameterText) {
    // Only the text is stored; the name, type and initializer fields keep their values until
    // setIsReturnByRefMode re-parses this text.
    myParameterText = parameterText.trim();
  }

  /**
   * Set a new type of parameter and update its preview
   *
   * @param typeText a new parameter type
   */
  public void updateType(CharSequence typeText) {
    myTypeText = typeText;
    myParameterText = buildParameterText();
  }

  public void setNewName(CharSequence name) {
    myNewName = name;
  }

  public boolean nameWasChanged() {
    return !StringUtil.equals(myNewName, myName);
  }

  @Override
  public void updateParameter(@NotNull Parameter parameter) {
    updateParameter(parameter, true);
  }

  /**
   * Takes the new name, type, default value and, optionally, the by-ref flag from the parsed
   * parameter, then regenerates the preview so it follows the generator's format.
   */
  public void updateParameter(@NotNull Parameter parameter, boolean updatePassByRef) {
    myNewName = parameter.getName();
    myTypeText = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);
    if (updatePassByRef) {
      myPassByRef = parameter.isPassByRef();
    }

    PsiElement initializer = parameter.getDefaultValue();
    // A parameter without a default value gets an empty initializer rather than null.
    myInitializer = initializer == null ? "" : initializer.getText();
    myParameterText = buildParameterText();
  }

  @Override
  public @NotNull String getParameterPreviewText() {
    return myParameterText;
  }

  @Override
  public @Nullable String getDefaultValue() { return null; }

  @Override
  public boolean shouldBeInitialized() { return false; }

  public void setIsReturnByRefMode(@NotNull final Project project, boolean isReturnByRefMode) {
    // Parses the current preview text before the mode changes, so edits made through
    // setParameterText are picked up.
    final Parameter parameter = constructParameter(project, myParameterText);
    // Uses the previous mode: for a RETURN_BY_REF_OR_VALUE parameter that was in return-by-ref
    // mode, the parsed by-ref flag is ignored and the stored flag stays as it was.
    final boolean updatePassByRef =
      myParameterType != ParameterType.RETURN_BY_REF_OR_VALUE || !myIsReturnByRefMode;
    myIsReturnByRefMode = isReturnByRefMode;
    if (parameter != null) {
      updateParameter(parameter, updatePassByRef);
    }
  }

  /**
   * Wraps the text in a dummy function declaration so it parses as a parameter list, then returns
   * the first Parameter found, or null if none is produced.
   */
  public static @Nullable Parameter constructParameter(@NotNull final Project project, @NotNull final String parameter) {
    StringBuilder builder = new StringBuilder();
    builder.append("function foo(");
    builder.append(parameter);
    builder.append("){}");
    return PhpPsiElementFactory.createFromText(project, Parameter.class, builder.toString());
  }
}
