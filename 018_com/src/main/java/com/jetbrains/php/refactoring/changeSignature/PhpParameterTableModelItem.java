/*
 * Represents one row of the change-signature table, pairing a PhpParameterInfo with the raw
 * parameter text shown and edited in the row and with a code fragment holding the default value
 * for call sites. When edited text is parsed, updateParameter copies its parts back into the info.
 * shouldBeInitialized and defaultValueNeeded use the old index and the old initializer to decide
 * whether calls must be given a value.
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
   * Whole parameter declaration as typed, e.g. "&$x = 5"; a plain string that the parameter column
   * reads and writes directly.
   */
  public String parameterCodeFragment;

  public PhpParameterTableModelItem(PhpParameterInfo parameter,
                                    PsiCodeFragment typeCodeFragment,
                                    String parameterCodeFragment,
                                    PsiCodeFragment defaultValueCodeFragment) {
    super(parameter, typeCodeFragment, defaultValueCodeFragment);
    this.parameterCodeFragment = parameterCodeFragment;
  }


  @Override
  public boolean isEllipsisType() {
    return false;
  }

  @NotNull
  public String getName() {
    return parameter.getName();
  }

  @NotNull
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
  public void updateParameter(Parameter newParameter) {
    String newName = newParameter.getName();
    String newType = PhpRefactoringUtil.getParameterTypeDeclarationString(newParameter);
    String newInitializer = PhpFunctionCodeGenerator.getInitializer(newParameter);
    // The default value is the only part taken from the row's own fragment rather than from the
    // parsed parameter, so it is kept when the declaration text changes.
    String defaultValue = getDefaultValue();

    parameter.setName(newName);
    parameter.setDefaultValue(defaultValue);
    parameter.setInitializer(newInitializer);
    parameter.setTypeText(newType);
    parameter.setIsPassByRef(newParameter.isPassByRef());
  }

  @NotNull
  public String getParameterPreviewText() {
    return parameterCodeFragment;
  }

  public String getDefaultValue() {
    return defaultValueCodeFragment.getText().trim();
  }

  @Override
  public boolean shouldBeInitialized() {
    String oldInitializer = this.parameter.getInitializer();
    final int index = parameter.getOldIndex();
    // True for an added row (index -1) or when the old declaration had a non-empty initializer.
    return StringUtil.isNotEmpty(oldInitializer) || index == -1;
  }


  public String getNewParameter() {
    StringBuilder builder = new StringBuilder();
    appendToString(builder);
    return builder.toString();
  }

  public void appendToString(StringBuilder builder) {
    builder.append(parameterCodeFragment);
  }

  public boolean defaultValueNeeded(Project project) {
    if (parameter.getOldIndex() == -1) {
      return true; // new parameter
    }

    // An existing parameter with no initializer never needs a default value here.
    if (StringUtil.isEmpty(parameter.getInitializer())) {
      return false;
    }

    // E.g. old "$x = 5" edited to "$x": the parsed parameter has no default value, so this returns
    // true; if the text does not parse and null comes back, it returns false.
    Parameter newParameter = constructParameter(project);
    return newParameter != null && newParameter.getDefaultValue() == null; // no default value, but we have initializer
  }

  @Nullable
  public Parameter constructParameter(Project project) {
    StringBuilder builder = new StringBuilder();
    // Wraps the text in a dummy function declaration so the factory can parse it as a parameter.
    builder.append("function foo(");
    builder.append(parameterCodeFragment);
    builder.append("){}");
    return PhpPsiElementFactory.createFromText(project, Parameter.class, builder.toString());
  }
}
