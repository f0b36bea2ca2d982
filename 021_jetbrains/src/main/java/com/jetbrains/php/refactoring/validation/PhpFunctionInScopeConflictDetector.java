/*
 * Validates a name for a function that will be placed in a given scope holder, reporting a clash
 * when any function declaration reached backwards from the scope's exit already has that name as
 * PhpLangUtil.equalsFunctionNames compares them.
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

  @Nullable
  @Override
  public String findConflicts(@NotNull final String newName) {
    Condition<PhpFunctionDeclarationInstruction> functionExistCondition = new Condition<PhpFunctionDeclarationInstruction>() {
      @Override
      public boolean value(PhpFunctionDeclarationInstruction instruction) {
        Function declaration = instruction.getFunctionDeclaration();
        // Unlike the rename detector, no function is excluded here and no earlier declaration is
        // needed: one match is enough.
        return PhpLangUtil.equalsFunctionNames(declaration.getName(), newName);
      }
    };

    return validate(myScopeHolder, newName, functionExistCondition);
  }


}
