/*
 * Finds the type of one named variable while control-flow instructions are visited one at a time,
 * with a true result letting the visit go on and false ending it. A matching access to a Variable
 * element is handed to the inherited processAccessInstruction. A condition that narrows the
 * variable fixes its type from a data-flow pass over that condition. At the entry point, where no
 * earlier instruction gave a type, the type comes from the scope: $this, $GLOBALS, superglobals,
 * parameters or closure imports, or else a deferred variable signature for file-level code.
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
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PhpVariableInferredTypeAnalyzerProcessor extends PhpTypeAnalyzerProcessor {
    @NotNull private final CharSequence myVariableName;
    @NotNull private final PhpScopeHolder myScopeHolder;

    public PhpVariableInferredTypeAnalyzerProcessor(int stackDepth, @NotNull CharSequence variableName, @NotNull PhpScopeHolder scopeHolder) {
        super(stackDepth);
        myVariableName = variableName;
        myScopeHolder = scopeHolder;
    }

    /**
     * Names are compared with equalsVariableNames rather than plain equality, so the rules for
     * comparing variable names live in PhpLangUtil.
     */
    @Override
    public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (PhpLangUtil.equalsVariableNames(myVariableName, instruction.getVariableName())) {
            PhpPsiElement curAnchor = instruction.getAnchor();
            // Accesses whose anchor is not a Variable element are passed over and the walk goes
            // on, so only real variable occurrences can set the type.
            if (!(curAnchor instanceof Variable)) {
                return true;
            }
            return processAccessInstruction(instruction);
        }
        return true;
    }

    @Override
    public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
        // For $this, climb out of nested closures until a Method or a non-closure scope is
        // reached. For example, a closure inside a closure inside Foo::bar climbs twice and gives
        // Foo's type.
        if (PhpLangUtil.isThisReference(myVariableName)) {
            // $this inside closures refers to the enclosing method's class
            PhpScopeHolder curScopeHolder = myScopeHolder;
            while (!(curScopeHolder instanceof Method)
                    && (curScopeHolder instanceof Function)
                    && ((Function)curScopeHolder).isClosure()) {
                PsiElement parent = curScopeHolder.getParent();
                // A scope holder with no parent ends the climb with null, which fails the Method
                // check below.
                curScopeHolder = parent != null ? PhpPsiUtil.getScopeHolder(parent) : null;
            }

            if (curScopeHolder instanceof Method) {
                PhpClass containingClass = ((Method)curScopeHolder).getContainingClass();
                if (containingClass != null) {
                    setType(containingClass.getType());
                    return false;
                }
            }
        }
        else if (PhpLangUtil.equalsVariableNames("GLOBALS", myVariableName)) {
            setType(PhpType.ARRAY);
            return false;
        }

        // At file level a superglobal is an array, and any other name gets a VARIABLE-keyed
        // signature, so its type is resolved later by name.
        if (myScopeHolder instanceof PhpFile) {
            if (PhpLangUtil.isSuperGlobal(myVariableName)) {
                setType(PhpType.ARRAY);
                return false;
            }
            setType(new PhpType().add(PhpTypeSignatureKey.VARIABLE.sign(myVariableName)));
            return false;
        }
        else if (myScopeHolder instanceof Method) {
            Method method = (Method)myScopeHolder;
            // A non-static method's $this ends the search here, with the class type when a
            // PhpClass encloses the method and with no type when none does.
            if (PhpLangUtil.isThisReference(myVariableName) && !method.isStatic()) {
                PhpClass aClass = (PhpClass)PhpPsiUtil.getParentByCondition(method, true, PhpClass.INSTANCEOF);
                if (aClass != null && PhpLangUtil.isThisReference(myVariableName)) {
                    setType(aClass.getType());
                    return false;
                }
                return false;
            }
            // Otherwise a parameter of the same name supplies the type.
            PhpType type = PhpTypeInferenceUtil.getParameterType(method, myVariableName);
            if (type != null) {
                setType(type);
                return false;
            }
        }
        else if (myScopeHolder instanceof Function) {
            Function function = (Function)myScopeHolder;
            PhpType type = PhpTypeInferenceUtil.getParameterType(function, myVariableName);
            if (type != null) {
                setType(type);
                return false;
            }
            // A closure's use() variables are checked only after its own parameters, so a
            // parameter wins over an import of the same name.
            if (function.isClosure()) {
                type = PhpTypeInferenceUtil.getImportedVariableType(function, myVariableName);
                if (type != null) {
                    setType(type);
                    return false;
                }
            }
        }

        // The entry point is the last instruction that can be reached, so the walk ends here even
        // when no type was found.
        return false;
    }

    @Override
    public boolean processConditionInstruction(PhpConditionInstruction instruction) {
        // The data-flow pass maps variable names to the types the condition's result implies for
        // them. For example, a branch where a check on $x holds may map $x to a narrower type.
        Map<CharSequence, PhpType> typeMap = (Map)PhpVariableTypeDFAnalyzer.INSTANCE.performDFA(instruction.getCondition(), instruction.getResult());
        if (typeMap.containsKey(myVariableName)) {
            setType(typeMap.get(myVariableName));
            return false;
        }
        return true;
    }
}
