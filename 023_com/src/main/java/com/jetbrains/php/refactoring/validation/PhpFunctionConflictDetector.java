/*
 * Checks whether renaming a PHP function would clash with another function declaration in the same
 * control flow. findConflicts takes the scope holder that contains the function; if there is none,
 * it reports no conflict. It then passes a condition to the base class's validate. validate first
 * checks that the new name is a valid identifier. It then walks backward from the scope's exit
 * point, and the condition decides whether a given declaration counts as a clash.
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

/**
 * Detects conflicts in namespace and in inner scopes.
 *
 * @see PhpFunctionInScopeConflictDetector
 */
public class PhpFunctionConflictDetector extends PhpFunctionConflictDetectorBase {
  private final Function myFunction;

  public PhpFunctionConflictDetector(Function function) {
    myFunction = function;
  }

  @Override
  public @Nullable String findConflicts(@NotNull String newName) {
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(myFunction);
    if (scopeHolder == null) {
      return null;
    }

    // A declaration matters only if it is named newName or is the function being renamed. It is a
    // clash only if another such declaration comes before it on a path. Example: if function a is
    // declared and the renamed function comes later, renaming to "a" makes the walk back from the
    // renamed function reach a, so the result is true.
    Condition<PhpFunctionDeclarationInstruction> functionExistCondition = instruction -> {
      Function declaration = instruction.getFunctionDeclaration();
      if (!PhpLangUtil.equalsFunctionNames(declaration.getName(), newName) && declaration != myFunction) {
        return false;
      }
      final Ref<Boolean> functionNameExists = new Ref<>(false);
      PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {
        @Override
        public boolean processFunctionDeclarationInstruction(PhpFunctionDeclarationInstruction instruction) {
          Function functionDeclaration = instruction.getFunctionDeclaration();
          if (PhpLangUtil.equalsFunctionNames(functionDeclaration.getName(), newName) || functionDeclaration == myFunction) {
            functionNameExists.set(true);
            // Returning false stops the backward walk at the first match; one match is enough.
            return false;
          }
          return true;
        }
      });
      return functionNameExists.get();
    };

    return validate(scopeHolder, newName, functionExistCondition);
  }
}
