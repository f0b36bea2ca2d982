/*
 * Checks whether renaming a function to a new name would clash with another function declared
 * earlier in the same scope. findConflicts finds the scope holder of the stored function and
 * builds a condition over function declaration instructions. It passes that condition and the name
 * to the inherited validate. A declaration counts only when it has the new name or is the function
 * itself, and only when a control flow predecessor is also such a declaration.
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

  @Nullable
  @Override
  public String findConflicts(@NotNull final String newName) {
    final PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(myFunction);
    // Without a scope holder there is no control flow to inspect, so no conflict is reported.
    if (scopeHolder == null) {
      return null;
    }

    final Condition<PhpFunctionDeclarationInstruction> functionExistCondition = new Condition<PhpFunctionDeclarationInstruction>() {
      @Override
      public boolean value(PhpFunctionDeclarationInstruction instruction) {
        Function declaration = instruction.getFunctionDeclaration();
        if (PhpLangUtil.equalsFunctionNames(declaration.getName(), newName) || declaration == myFunction) {
          // Ref gives the anonymous processor a mutable flag to set. It starts false, so a walk
          // that finds nothing reports no clash.
          Ref<Boolean> functionNameExists = new Ref<Boolean>(false);

          PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {
            @Override
            public boolean processFunctionDeclarationInstruction(PhpFunctionDeclarationInstruction instruction) {
              Function functionDeclaration = instruction.getFunctionDeclaration();

              if (PhpLangUtil.equalsFunctionNames(functionDeclaration.getName(), newName) || functionDeclaration == myFunction) {
                functionNameExists.set(true);
                // Returning false stops the predecessor walk at the first match; returning true
                // keeps it going.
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
};
