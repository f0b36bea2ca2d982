/*
 * Represents one editable row of the PHP change-signature parameter table, wrapping a
 * PhpParameterInfo together with its type and default-value code fragments and the raw text of the
 * whole parameter declaration. Getters delegate to the wrapped info, and updateParameter copies a
 * parsed Parameter back into that info. The raw declaration text is used three ways: as the
 * preview, as the new parameter text, and, wrapped in a dummy function, to parse a Parameter that
 * decides whether call sites need a default value.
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
     * Full source text of the parameter declaration as typed in the table, e.g. "$x = 5"; it is
     * returned verbatim by the preview and new-parameter methods.
     */
    public String parameterCodeFragment;

    public PhpParameterTableModelItem(PhpParameterInfo parameter, PsiCodeFragment typeCodeFragment, String parameterCodeFragment,
                                      PsiCodeFragment defaultValueCodeFragment) {
        super(parameter, typeCodeFragment, defaultValueCodeFragment);
        this.parameterCodeFragment = parameterCodeFragment;
    }

    /**
     * PHP rows never use the ellipsis type, so this is a constant false.
     */
    public boolean isEllipsisType() {
        return false;
    }

    @Override
    @NotNull
    public String getName() {
        // The wrapped info must already carry a name; a null fails fast with IllegalStateException
        // instead of breaking the @NotNull contract.
        final String name = parameter.getName();
        if (name == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                          "com/jetbrains/php/refactoring/changeSignature/PhpParameterTableModelItem",
                                                          "getName"));
        }
        return name;
    }

    @Override
    @NotNull
    public CharSequence getTypeText() {
        // Same fail-fast rule as getName: a row without type text is an illegal state.
        final String typeText = parameter.getTypeText();
        if (typeText == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                          "com/jetbrains/php/refactoring/changeSignature/PhpParameterTableModelItem",
                                                          "getTypeText"));
        }
        return typeText;
    }

    @Override
    @Nullable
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

    /**
     * Name, type, initializer, by-reference and variadic flags are taken from the parsed
     * Parameter, but the default value comes from this row's default-value fragment, not from
     * newParameter.
     */
    @Override
    public void updateParameter(Parameter newParameter) {
        final String newName = newParameter.getName();
        final String newType = PhpRefactoringUtil.getParameterTypeDeclarationString(newParameter);
        final String newInitializer = PhpFunctionCodeGenerator.getInitializer(newParameter);
        final String defaultValue = getDefaultValue();
        parameter.setName(newName);
        parameter.setDefaultValue(defaultValue);
        parameter.setInitializer(newInitializer);
        parameter.setTypeText(newType);
        parameter.setIsPassByRef(newParameter.isPassByRef());
        parameter.setVariadic(newParameter.isVariadic());
    }

    @Override
    @NotNull
    public String getParameterPreviewText() {
        return parameterCodeFragment;
    }

    @Override
    public String getDefaultValue() {
        return defaultValueCodeFragment.getText().trim();
    }

    @Override
    public boolean shouldBeInitialized() {
        // An old index of -1 marks a parameter with no previous position, so it is new; it needs
        // initialization, as does any parameter that already had an initializer.
        final String oldInitializer = parameter.getInitializer();
        final int index = parameter.getOldIndex();
        return StringUtil.isNotEmpty(oldInitializer) || index == -1;
    }

    public String getNewParameter() {
        final StringBuilder builder = new StringBuilder();
        appendToString(builder);
        return builder.toString();
    }

    public void appendToString(final StringBuilder builder) {
        builder.append(parameterCodeFragment);
    }

    /**
     * Decides whether call sites must receive a default value. A new parameter always needs one,
     * and one with no old initializer never does. Otherwise the declaration text is parsed: "$x"
     * gives a Parameter with no default value, so true, while "$x = 5" has one, so false; a null
     * parse result also yields false.
     */
    public boolean defaultValueNeeded(final Project expressionProject) {
        if (parameter.getOldIndex() == -1) return true;
        if (StringUtil.isEmpty(parameter.getInitializer())) return false;
        final Parameter mockParameter = constructParameter(expressionProject);
        return mockParameter != null && mockParameter.getDefaultValue() == null;
    }

    @Nullable
    public Parameter constructParameter(final Project project) {
        // The declaration is embedded as "function foo(<text>){}" because the factory builds PSI
        // from complete code and then returns the Parameter element found in it.
        final StringBuilder builder = new StringBuilder();
        builder.append("function foo(");
        builder.append(parameterCodeFragment);
        builder.append("){}");
        return PhpPsiElementFactory.createFromText(project, Parameter.class, builder.toString());
    }
}
