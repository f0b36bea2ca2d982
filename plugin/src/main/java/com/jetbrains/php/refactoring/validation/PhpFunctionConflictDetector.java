/*
 * Checks a new name for an existing function within the scope holder that contains it. It reuses
 * the base walk with a two-level condition: a declaration counts only if it has the new name or is
 * the function itself, and a second backward walk from it reaches another such declaration. For
 * example, when f is renamed to g and a function g is declared earlier on the same path, the outer
 * walk reaches f and the inner walk finds g.
 */
package com.jetbrains.php.refactoring.validation;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Ref;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpFunctionDeclarationInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFunctionConflictDetector extends PhpFunctionConflictDetectorBase {

    private final Function myFunction;

    public PhpFunctionConflictDetector(Function function) {
        myFunction = function;
    }

    @Override
    @Nullable
    public String findConflicts(@NotNull final String newName) {
        // Without a scope holder the method returns null before validate, so even the identifier
        // check is skipped.
        PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(myFunction);
        if (scopeHolder == null) {
            return null;
        }

        Condition<PhpFunctionDeclarationInstruction> functionExistCondition = new Condition<PhpFunctionDeclarationInstruction>() {
            @Override
            public boolean value(PhpFunctionDeclarationInstruction instruction) {
                Function declaration = instruction.getFunctionDeclaration();
                if (PhpLangUtil.equalsFunctionNames(declaration.getName(), newName) || declaration == myFunction) {
                    final Ref<Boolean> functionNameExists = new Ref<Boolean>(false);
                    // The inner walk starts at the matched declaration and stops at the first
                    // other declaration meeting the same test; its result becomes the condition's
                    // value.
                    PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {
                        @Override
                        public boolean processFunctionDeclarationInstruction(PhpFunctionDeclarationInstruction instruction) {
                            Function declaration = instruction.getFunctionDeclaration();
                            if (PhpLangUtil.equalsFunctionNames(declaration.getName(), newName) || declaration == myFunction) {
                                functionNameExists.set(true);
                                return false;
                            }
                            return true;
                        }
                    });
                    return functionNameExists.get();
                }
                return false;
            }
        };
        return validate(scopeHolder, newName, functionExistCondition);
    }
}
