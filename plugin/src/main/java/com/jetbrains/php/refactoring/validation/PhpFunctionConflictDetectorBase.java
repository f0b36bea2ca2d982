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

/**
 * This class encapsulates logic for traversing control flow of scope holder.
 * Traversing is done up to top most scope holder,
 * so we find function with passed name in all inner scopes and in namespace.
 */
public abstract class PhpFunctionConflictDetectorBase implements PhpNameConflictDetector {

  /**
   * @param functionExistCondition condition represents existence of function we want to detect with this validator
   */
  protected static @Nullable String validate(@NotNull PhpScopeHolder scopeHolder,
                                             @NotNull String newName,
                                             @NotNull Condition<PhpFunctionDeclarationInstruction> functionExistCondition) {
    // An invalid identifier is reported before the scope is searched, so its message wins over the
    // existing-name message.
    String result = validateFunctionNameIdentifier(newName);
    if (result != null) {
      return result;
    }

    final Ref<Boolean> functionExistRef = new Ref<>(false);
    // Walking predecessors from the exit point visits every function declaration that can reach
    // the end of the scope.
    PhpControlFlowUtil.processPredecessors(scopeHolder.getControlFlow().getExitPoint(), false, new PhpInstructionProcessor() {
      @Override
      public boolean processFunctionDeclarationInstruction(PhpFunctionDeclarationInstruction instruction) {
        if (functionExistCondition.value(instruction)) {
          functionExistRef.set(true);
          // One match is enough, so the walk stops here.
          return false;
        }
        return true;
      }
    });

    if (functionExistRef.get()) {
      return PhpBundle.message("validation.function.already.exists");
    }

    // Null means the name is valid and unused.
    return null;
  }

  private static @Nullable String validateFunctionNameIdentifier(@NotNull String newName) {
    if (!PhpNameUtil.isValidFunctionName(newName)) {
      return PhpBundle.message("validation.invalid.identifier", newName);
    }

    return null;
  }
}
