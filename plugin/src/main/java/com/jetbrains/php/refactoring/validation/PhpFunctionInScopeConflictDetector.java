/*
 * Checks a name for a function to be declared in a given scope holder. After the base identifier
 * check, any declaration in that scope's control flow with an equal name is a conflict. There is
 * no exception for an existing function and no second walk, unlike PhpFunctionConflictDetector.
 */
package com.jetbrains.php.refactoring.validation;

import com.intellij.openapi.util.Condition;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpFunctionDeclarationInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFunctionInScopeConflictDetector extends PhpFunctionConflictDetectorBase {

    private final PhpScopeHolder myScopeHolder;

    public PhpFunctionInScopeConflictDetector(PhpScopeHolder scopeHolder) {
        myScopeHolder = scopeHolder;
    }

    @Override
    @Nullable
    public String findConflicts(@NotNull final String newName) {
        // Only names are compared, so a single declaration named newName anywhere in the walked
        // flow is enough to report a conflict.
        Condition<PhpFunctionDeclarationInstruction> functionExistCondition = new Condition<PhpFunctionDeclarationInstruction>() {
            @Override
            public boolean value(PhpFunctionDeclarationInstruction instruction) {
                Function declaration = instruction.getFunctionDeclaration();
                return PhpLangUtil.equalsFunctionNames(declaration.getName(), newName);
            }
        };
        return validate(myScopeHolder, newName, functionExistCondition);
    }
}
