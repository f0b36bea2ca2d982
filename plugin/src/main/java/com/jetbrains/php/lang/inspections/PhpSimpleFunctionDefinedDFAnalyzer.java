/*
 * Extends the reaching-definitions data-flow analysis so that a call to one named function acts as
 * a condition that defines a name. The analysis is given the function name at construction, and
 * each condition it evaluates is checked against that name. When a matching call has a readable
 * first argument, that argument's text is marked as defined when the condition is true and as
 * undefined when it is false. Every other condition is passed to the inherited analysis.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionsDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSimpleFunctionDefinedDFAnalyzer extends PhpReachingDefinitionsDFAnalyzer {
    
    @NotNull
    private final String myFunctionName;
    
    public PhpSimpleFunctionDefinedDFAnalyzer(@NotNull String functionName) {
        super();
        myFunctionName = functionName;
    }
    
    @NotNull
    @Override
    protected Result performDFA(@Nullable PsiElement condition, boolean result) {
        // a call to the tracked function marks the name in its first argument as defined or undefined
        if (condition instanceof FunctionReference && !(condition instanceof MethodReference)) {
            FunctionReference functionReference = (FunctionReference) condition;
            // The name comparison is delegated to the PHP-aware helper instead of plain string
            // equality.
            if (PhpLangUtil.equalsFunctionNames(myFunctionName, functionReference.getName())) {
                PsiElement[] parameters = functionReference.getParameters();
                if (parameters.length > 0) {
                    PsiElement parameter = parameters[0];
                    // The first argument's text becomes the tracked name; a blank result falls
                    // through to the inherited analysis.
                    String name = PhpCodeInsightUtil.toString(parameter, false);
                    if (!StringUtil.isEmptyOrSpaces(name)) {
                        Result dfaResult = new Result();
                        // The truth value of the condition on this branch decides whether the name
                        // is reached as defined or as undefined.
                        if (result) {
                            dfaResult.addDefined(name);
                        } else {
                            dfaResult.addUndefined(name);
                        }
                        return dfaResult;
                    }
                }
            }
        }
        // Conditions that are not a matching call with a usable first argument get the inherited
        // reaching-definitions result.
        return super.performDFA(condition, result);
    }
    
}
