/*
 * Checks whether renaming one function to a new name would clash with another declaration in the
 * same scope holder, by handing a name-matching condition to the shared validate walk in the base
 * class. The condition looks at each declaration met while walking back from the scope's exit.
 * When that declaration is the renamed function or already has the new name, it walks further back
 * from it for an earlier declaration that is either of those. A conflict is reported only when two
 * such declarations lie on one control flow path.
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
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(myFunction);
    // Without a scope holder no check runs at all, not even the identifier check, so any name is
    // accepted.
    if (scopeHolder == null) return null;

    Condition<PhpFunctionDeclarationInstruction> functionExistCondition = new Condition<PhpFunctionDeclarationInstruction>() {
      @Override
      public boolean value(PhpFunctionDeclarationInstruction instruction) {
        Function declaration = instruction.getFunctionDeclaration();
        if (!PhpLangUtil.equalsFunctionNames(declaration.getName(), newName) && declaration != myFunction) {
          return false;
        }
        final Ref<Boolean> functionNameExists = new Ref<Boolean>(false);
        PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {
          @Override
          public boolean processFunctionDeclarationInstruction(PhpFunctionDeclarationInstruction instruction) {
            Function function = instruction.getFunctionDeclaration();
            if (PhpLangUtil.equalsFunctionNames(function.getName(), newName) || function == myFunction) {
              functionNameExists.set(true);
              return false;
            }
            return true;
          }
        });
        return functionNameExists.get();
      }
    };

    return validate(scopeHolder, newName, functionExistCondition);
  }

}
