/*
 * Checks for name clashes among functions declared in a given scope, for cases where a scope
 * holder is known rather than one particular function. Any declaration whose name matches the new
 * name counts. There is no control flow ordering check and no exception for a function being
 * renamed, and the result of the inherited validate is returned as is.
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
    final Condition<PhpFunctionDeclarationInstruction> functionExistCondition = new Condition<PhpFunctionDeclarationInstruction>() {
      @Override
      public boolean value(PhpFunctionDeclarationInstruction instruction) {
        Function declaration = instruction.getFunctionDeclaration();
        return PhpLangUtil.equalsFunctionNames(declaration.getName(), newName);
      }
    };

    return validate(myScopeHolder, newName, functionExistCondition);
  }
};
