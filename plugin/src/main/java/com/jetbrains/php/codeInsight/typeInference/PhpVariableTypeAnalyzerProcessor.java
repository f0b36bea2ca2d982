/*
 * Infers the type of one named variable while the control-flow instructions of a scope holder are
 * processed. Returning true lets processing continue, and returning false stops it once setType
 * has fixed a type. Access instructions for this variable go to the inherited
 * processAccessInstruction. A condition narrows the type through data-flow analysis. The entry
 * point supplies fallbacks from $this, $GLOBALS, superglobals, parameters and closure imports.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PhpVariableTypeAnalyzerProcessor extends PhpTypeAnalyzerProcessor {
    @NotNull
    private final CharSequence myVariableName;
    @NotNull
    private final PhpScopeHolder myScopeHolder;

    public PhpVariableTypeAnalyzerProcessor(int stackDepth, @NotNull CharSequence variableName,  @NotNull PhpScopeHolder scopeHolder) {
        super(stackDepth);
        myVariableName = variableName;
        myScopeHolder = scopeHolder;
    }

    @Override
    public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        // Only accesses to this variable are handed to the shared access handling. Every other
        // variable's access returns true so processing moves past it.
        if (myVariableName.equals(instruction.getVariableName())) {
            return processAccessInstruction(instruction);
        } else {
            return true;
        }
    }

    @Override
    public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
        // For $this, the loop climbs out of nested closures to the nearest non-closure scope
        // holder. For example, a closure inside a closure inside a method climbs two levels, and
        // the result is the method's class type. If the climb ends at a plain function or null,
        // nothing is set here and the later checks still run.
        if (PhpLangUtil.isThisReference(myVariableName)) {
            // For closures find scope holder of the closure
            PhpScopeHolder curScopeHolder = myScopeHolder;
            while (!(curScopeHolder instanceof Method) && curScopeHolder instanceof Function && ((Function) curScopeHolder).isClosure()){
                PsiElement parent = curScopeHolder.getParent();
                curScopeHolder = parent != null ? PhpPsiUtil.getScopeHolder(parent) : null;
            }
            if (curScopeHolder instanceof Method) {
                final PhpClass containingClass = ((Method) curScopeHolder).getContainingClass();
                if (containingClass != null) {
                    setType(containingClass.getType());
                    return false;
                }
            }
        } else if (PhpLangUtil.equalsVariableNames("GLOBALS", myVariableName)) {
            setType(PhpType.ARRAY);
            return false;
        }

        // At file level, a superglobal is an array. Any other variable gets a type holding only
        // the signature built from its name.
        if (myScopeHolder instanceof PhpFile) {
            // Can be superglobal variable access
            if (PhpLangUtil.isSuperGlobal(myVariableName)) {
                setType(PhpType.ARRAY);
                return false;
            } else {
                setType(new PhpType().add(PhpTypeSignatureKey.VARIABLE.sign(myVariableName)));
                return false;
            }
        } else if (myScopeHolder instanceof Method) {
            final Method method = ((Method) myScopeHolder);
            // In a non-static method, $this takes the type of the enclosing class found by walking
            // up from the method. In a static method, $this falls through to the parameter lookup
            // like any other name.
            if (PhpLangUtil.isThisReference(myVariableName) && !method.isStatic()){
                final PhpClass aClass = (PhpClass) PhpPsiUtil.getParentByCondition(method, true, PhpClass.INSTANCEOF);
                if (aClass != null && PhpLangUtil.isThisReference(myVariableName)) {
                    setType(aClass.getType());
                    return false;
                }
            } else {
                final PhpType type = PhpTypeInferenceUtil.getParameterType(method, myVariableName);
                if (type != null) {
                    setType(type);
                    return false;
                }
            }
        } else if (myScopeHolder instanceof Function) {
            final Function function = ((Function) myScopeHolder);
            PhpType type = PhpTypeInferenceUtil.getParameterType(function, myVariableName);
            if (type != null) {
                setType(type);
                return false;
            }

            if (function.isClosure()) {
                type = PhpTypeInferenceUtil.getImportedVariableType(function, myVariableName);
                if (type != null) {
                    setType(type);
                    return false;
                }
            }
        }
        // Reaching the entry point always ends processing, so the type stays unset when no rule
        // above matched.
        return false;
    }

    @Override
    public boolean processConditionInstruction(PhpConditionInstruction instruction) {
        // The analysis maps variable names to the types that hold given this condition's result.
        // If this variable appears in the map, its narrowed type is final and processing stops.
        Map<CharSequence, PhpType> typeMap = PhpTypeDFAnalyzer.INSTANCE.performDFA(instruction.getCondition(), instruction.getResult());
        if (typeMap.containsKey(myVariableName)) {
            setType(typeMap.get(myVariableName));
            return false;
        } else {
            return true;
        }
    }
}
