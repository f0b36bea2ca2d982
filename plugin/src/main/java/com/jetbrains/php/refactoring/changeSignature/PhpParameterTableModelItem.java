/*
 * Represents one row of the PHP change-signature parameter table. It pairs a PhpParameterInfo with
 * the row's raw parameter code and the editor fragments for type and default value. Most getters
 * delegate to the wrapped info, while the preview and new-parameter text come straight from the
 * raw code. updateParameter copies the name, type, initializer and flags from a parsed Parameter
 * back into the info. defaultValueNeeded parses the raw code inside a throwaway function to check
 * whether it declares a default.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.refactoring.changeSignature.ParameterTableModelItemBase;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpParameterTemplate;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PhpParameterTableModelItem extends ParameterTableModelItemBase<PhpParameterInfo> implements PhpParameterTemplate {
  /**
   * Raw PHP text of the parameter as edited, such as $x = 5. It is used verbatim for the preview,
   * for the new parameter text and for parsing.
   */
  public String parameterCodeFragment;
  public PhpParameterTableModelItem(PhpParameterInfo parameter, PsiCodeFragment typeCodeFragment, String parameterCodeFragment, PsiCodeFragment defaultValueCodeFragment) {
    super(parameter, typeCodeFragment, defaultValueCodeFragment);
    this.parameterCodeFragment = parameterCodeFragment;
  }

  @Override
  public boolean isEllipsisType() {
    return false;
  }

  @NotNull
  @Override
  public String getName() {
    return parameter.getName();
  }

  @NotNull
  @Override
  public CharSequence getTypeText() {
    return parameter.getTypeText();
  }

  @Nullable
  @Override
  public CharSequence getInitializer() {
    return parameter.getInitializer();
  }

  @Override
  public boolean isPassByRef() {
    return parameter.isPassByRef();
  }

  @Override
  public boolean isVariadic() {
    return parameter.isVariadic();
  }

  @Override
  public void updateParameter(Parameter newParameter) {
    final String name = newParameter.getName();
    final String typeText = PhpRefactoringUtil.getParameterTypeDeclarationString(newParameter);
    final String initializer = PhpFunctionCodeGenerator.getInitializer(newParameter);
    // The default value comes from this row's default-value fragment, not from the parsed
    // parameter.
    final String defaultValue = getDefaultValue();
    parameter.setName(name);
    parameter.setDefaultValue(defaultValue);
    parameter.setInitializer(initializer);
    parameter.setTypeText(typeText);
    parameter.setIsPassByRef(newParameter.isPassByRef());
    parameter.setVariadic(newParameter.isVariadic());
  }

  @NotNull
  @Override
  public String getParameterPreviewText() {
    return parameterCodeFragment;
  }

  @Override
  public String getDefaultValue() {
    // Surrounding whitespace is trimmed, so a fragment of " 5 " gives "5".
    return defaultValueCodeFragment.getText().trim();
  }

  @Override
  public boolean shouldBeInitialized() {
    final String initializer = parameter.getInitializer();
    final int index = parameter.getOldIndex();
    // True for a brand-new parameter (old index -1) or for one with a non-empty initializer.
    return StringUtil.isNotEmpty(initializer) || index == -1;
  }

  public String getNewParameter() {
    final StringBuilder builder = new StringBuilder();
    appendToString(builder);
    return builder.toString();
  }

  public void appendToString(StringBuilder builder) {
    builder.append(parameterCodeFragment);
  }

  public boolean defaultValueNeeded(Project project) {
    // New parameters always need a default value, and existing ones without an initializer never
    // do.
    if(parameter.getOldIndex() == -1) return true;
    if(StringUtil.isEmpty(parameter.getInitializer())) return false;
    // This local hides the field, so the check below reads the parsed parameter. For $x with an
    // initializer set the result is true, and for $x = 5 it is false.
    final Parameter parameter = constructParameter(project);
    return parameter != null && parameter.getDefaultValue() == null;
  }

  @Nullable
  public Parameter constructParameter(Project project) {
    // The raw text is wrapped in a dummy declaration so the PSI factory can parse it as a
    // Parameter, e.g. $a becomes function foo($a){}. The result may be null.
    StringBuilder builder = new StringBuilder();
    builder.append("function foo(");
    builder.append(parameterCodeFragment);
    builder.append("){}");
    return PhpPsiElementFactory.createFromText(project, Parameter.class, builder.toString());
  }
}
