/*
 * Checks whether a function name is already taken within one given scope holder. The check uses
 * the shared base-class walk backward from that scope's exit point. Any reachable declaration
 * whose name equals the new name counts as a conflict.
 */
package com.jetbrains.php.refactoring.validation;

import com.intellij.openapi.util.Condition;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpFunctionDeclarationInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Detects conflicts in single scope, searching up to top most scope.
 *
 * @see PhpFunctionConflictDetector
 */
public class PhpFunctionInScopeConflictDetector extends PhpFunctionConflictDetectorBase {
  private final PhpScopeHolder myScopeHolder;

  public PhpFunctionInScopeConflictDetector(PhpScopeHolder scopeHolder) {
    myScopeHolder = scopeHolder;
  }

  @Override
  public @Nullable String findConflicts(@NotNull String newName) {
    // Unlike the namespace detector, this condition has no ordering check and no exception for a
    // function being renamed. A declaration already named newName is a conflict even if it is the
    // one being renamed.
    Condition<PhpFunctionDeclarationInstruction> functionExistCondition = instruction -> {
      Function declaration = instruction.getFunctionDeclaration();
      return PhpLangUtil.equalsFunctionNames(declaration.getName(), newName);
    };
    return validate(myScopeHolder, newName, functionExistCondition);
  }
}
