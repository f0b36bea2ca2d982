/*
 * Captures one change-signature request for a PHP function and is read by the processors through
 * its getters. The constructor snapshots the old parameters' names, types, initializers and
 * by-reference flags, then compares them with the new PhpParameterInfo array and stores the
 * resulting change flags. The per-parameter name, type, initializer and by-reference flags are
 * computed only while the count and order stay the same; otherwise only the set-or-order flag is
 * raised. Return-type changes and delegate generation are always reported as false, and the
 * language is always PHP.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.lang.Language;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.refactoring.changeSignature.ChangeInfo;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import gnu.trove.THashSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeInfo implements ChangeInfo {

    private final Function myMethod;
    private final boolean myIsConstructor;
    /**
     * New parameters in their new order; an entry whose old index is -1 is a parameter added by
     * this change.
     */
    private PhpParameterInfo[] myNewParameterInfo;
    private final String myNewName;
    private final String myNewVisibility;
    private final int myNewParametersCount;
    /**
     * The myOld* arrays below are indexed by old parameter position, all have this many entries,
     * and are filled by fillOldValues.
     */
    private int myOldParametersCount;
    private boolean[] myOldIsPassByRef;
    private String[] myOldParameterNames;
    private String[] myOldParameterTypes;
    private String[] myOldParameterInitializers;
    private boolean myIsParameterNameChanged;
    private boolean myIsParameterTypeChanged;
    private boolean myIsParameterInitializerChanged;
    private boolean myIsParameterPassByRefChanged;
    /**
     * True when the counts differ or any entry's old index differs from its position; the
     * comparison loop then stops early, so the four per-parameter flags above may stay false even
     * if later names or types changed.
     */
    private boolean myIsParameterSetOrOrderChanged;
    private final boolean myIsNameChanged;
    private final boolean myIsVisibilityChanged;
    private final boolean myInitializeProperties;

    /**
     * Never null after construction, because a null argument is replaced by an empty set.
     */
    private Set<Function> myFunctionsToPropagation;

    public PhpChangeInfo(Function function, PhpParameterInfo[] newParameterInfo, String newVisibility, String newName,
                         @Nullable Set<Function> functionsToPropagation, boolean initializeProperties)
    {
        boolean isMethod = function instanceof Method;

        myMethod = function;
        // Only a Method can be a constructor; a plain function is never one.
        myIsConstructor = isMethod && (((Method) function).getMethodType(true) == Method.MethodType.CONSTRUCTOR);

        myNewParameterInfo = newParameterInfo;
        myNewName = newName;
        myNewVisibility = newVisibility;

        myNewParametersCount = countNewValues(newParameterInfo);
        myIsNameChanged = !newName.equals(function.getName());
        // Visibility is compared only for methods, against the access modifier's toString form, so
        // a plain function's new visibility is stored but never marks a change.
        myIsVisibilityChanged = isMethod && !newVisibility.equals(((Method) function).getAccess().toString());

        Parameter[] oldParameters = function.getParameters();
        // Must run before the loop below, which reads the myOld* arrays.
        fillOldValues(oldParameters);

        if (oldParameters.length == newParameterInfo.length) {
            myIsParameterSetOrOrderChanged = false;
            // Example: old (a, b) and new entries with old indices 1, 0; at i = 0 the old index 1
            // differs, so the set-or-order flag is set and the loop breaks before any name is
            // compared.
            for (int i = 0; i < newParameterInfo.length; i++) {
                PhpParameterInfo parameterInfo = newParameterInfo[i];
                if (i != parameterInfo.getOldIndex()) {
                    myIsParameterSetOrOrderChanged = true;
                    break;
                }
                if (!parameterInfo.getName().equals(myOldParameterNames[i])) {
                    myIsParameterNameChanged = true;
                }
                if (!parameterInfo.getTypeText().equals(myOldParameterTypes[i])) {
                    myIsParameterTypeChanged = true;
                }
                // Initializers may be null, so a null-aware comparison is used; a null initializer
                // against a non-null one counts as a change.
                if (!StringUtil.equals(parameterInfo.getInitializer(), myOldParameterInitializers[i])) {
                    myIsParameterInitializerChanged = true;
                }
                if (parameterInfo.isPassByRef() != myOldIsPassByRef[i]) {
                    myIsParameterPassByRefChanged = true;
                }
            }
        }
        else {
            myIsParameterSetOrOrderChanged = true;
        }

        myFunctionsToPropagation = functionsToPropagation == null ? new THashSet<>() : functionsToPropagation;
        myInitializeProperties = initializeProperties;
    }

    /**
     * Counts entries with old index -1, which are added parameters; for example, old indices 0,
     * -1, -1 give 2.
     */
    private static int countNewValues(PhpParameterInfo[] newParameterInfo) {
        int counter = 0;

        for (PhpParameterInfo parameterInfo : newParameterInfo) {
            if (parameterInfo.getOldIndex() == -1) {
                counter++;
            }
        }

        return counter;
    }

    private void fillOldValues(Parameter[] oldParameters) {
        myOldParametersCount = oldParameters.length;

        myOldParameterNames = new String[myOldParametersCount];
        myOldParameterTypes = new String[myOldParametersCount];
        myOldParameterInitializers = new String[myOldParametersCount];
        myOldIsPassByRef = new boolean[myOldParametersCount];

        for (int i = 0; i < myOldParametersCount; i++) {
            Parameter parameter = oldParameters[i];
            // A null name is stored as an empty string, so the constructor's name comparison never
            // calls equals with null.
            String oldName = StringUtil.notNullize(parameter.getName());

            myOldParameterNames[i] = oldName;
            myOldParameterTypes[i] = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);
            myOldParameterInitializers[i] = PhpFunctionCodeGenerator.getInitializer(parameter);
            myOldIsPassByRef[i] = parameter.isPassByRef();
        }
    }

    @Override
    public Function getMethod() {
        return myMethod;
    }

    public boolean isConstructor() {
        return myIsConstructor;
    }

    @Override
    @NotNull
    public PhpParameterInfo[] getNewParameters() {
        return myNewParameterInfo;
    }

    @Override
    public String getNewName() {
        return myNewName;
    }

    public String getNewVisibility() {
        return myNewVisibility;
    }

    public boolean isGenerateDelegate() {
        return false;
    }

    public boolean isReturnTypeChanged() {
        return false;
    }

    public int getOldParametersCount() {
        return myOldParametersCount;
    }

    public String getOldParameterNames(int i) {
        return myOldParameterNames[i];
    }

    public String getOldParameterTypes(int i) {
        return myOldParameterTypes[i];
    }

    public String getOldParameterInitializers(int i) {
        return myOldParameterInitializers[i];
    }

    public boolean getOldParameterPassByRef(int i) {
        return myOldIsPassByRef[i];
    }

    public boolean isParameterSetOrOrderChanged() {
        return myIsParameterSetOrOrderChanged;
    }

    public boolean isParameterTypesChanged() {
        return myIsParameterTypeChanged;
    }

    public boolean isParameterNamesChanged() {
        return myIsParameterNameChanged;
    }

    public boolean isParameterInitializerChanged() {
        return myIsParameterInitializerChanged;
    }

    /**
     * Set-or-order changes are not included here and must be checked through
     * isParameterSetOrOrderChanged.
     */
    public boolean isParametersChanged() {
        return isParameterNamesChanged() ||
               isParameterTypesChanged() ||
               isParameterInitializerChanged() ||
               myIsParameterPassByRefChanged;
    }

    public boolean isVisibilityChanged() {
        return myIsVisibilityChanged;
    }

    @Override
    public boolean isNameChanged() {
        return myIsNameChanged;
    }

    /**
     * Tests membership in the propagation set, which is empty when none was supplied, so the
     * result is then false.
     */
    public boolean isFunctionToPropagation(Function function) {
        return myFunctionsToPropagation.contains(function);
    }

    public boolean isInitializeProperties() {
        return myInitializeProperties;
    }

    public Set<Function> getFunctionsToPropagation() {
        return myFunctionsToPropagation;
    }

    @Override
    public Language getLanguage() {
        return PhpFileType.INSTANCE.getLanguage();
    }

    public int getNewParametersCount() {
        return myNewParametersCount;
    }

}
