/*
 * Checks a proposed function name in two steps: it must be a valid identifier, and no function
 * declaration in a scope's control flow may match a subclass-supplied condition. Subclasses build
 * that condition and call validate. The result is a localized error message, or null when the name
 * is acceptable.
 */
package com.jetbrains.php.refactoring.validation;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Ref;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpFunctionDeclarationInstruction;
import com.jetbrains.php.refactoring.PhpNameUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpFunctionConflictDetectorBase implements PhpNameConflictDetector {

    /**
     * The identifier check runs first, so an invalid name is reported without walking the control
     * flow. The walk goes backwards from the scope's exit point. It stops at the first declaration
     * that meets the condition, because returning false ends processPredecessors. The anonymous
     * processor records the hit in a Ref, since it cannot assign a local variable.
     */
    @Nullable
    protected static String validate(@NotNull PhpScopeHolder scopeHolder, @NotNull final String newName,
                                     @NotNull final Condition<PhpFunctionDeclarationInstruction> functionExistCondition) {
        final String result = validateFunctionNameIdentifier(newName);
        if (result != null) {
            return result;
        }

        final Ref<Boolean> functionExistRef = new Ref<Boolean>(false);
        PhpControlFlowUtil.processPredecessors(scopeHolder.getControlFlow().getExitPoint(), false, new PhpInstructionProcessor() {
            @Override
            public boolean processFunctionDeclarationInstruction(PhpFunctionDeclarationInstruction instruction) {
                if (functionExistCondition.value(instruction)) {
                    functionExistRef.set(true);
                    return false;
                }
                return true;
            }
        });
        if (functionExistRef.get()) {
            return PhpBundle.message("validation.function.already.exists");
        }
        return null;
    }

    @Nullable
    private static String validateFunctionNameIdentifier(@NotNull String newName) {
        if (!PhpNameUtil.isValidFunctionName(newName)) {
            return PhpBundle.message("validation.invalid.identifier", newName);
        }
        return null;
    }
}
