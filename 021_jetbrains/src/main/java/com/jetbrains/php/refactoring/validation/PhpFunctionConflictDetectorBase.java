/*
 * Shared validation for function renames: a name must first pass the identifier check, then a
 * subclass-supplied condition is tested against function declarations found by walking the scope's
 * control flow backwards from its exit point. Subclasses only decide which declaration counts as a
 * clash; the first one that does ends the walk and yields the already-exists message, while null
 * means the name is accepted.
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

  @Nullable
  protected static String validate(@NotNull PhpScopeHolder scopeHolder,
                                   @NotNull String newName,
                                   @NotNull final Condition<PhpFunctionDeclarationInstruction> functionExistCondition) {
    // An invalid identifier is reported before any control flow is walked, so its message takes
    // precedence over a clash.
    String result = validateFunctionNameIdentifier(newName);
    if (result != null) return result;

    final Ref<Boolean> functionExistRef = new Ref<Boolean>(false);
    PhpControlFlowUtil.processPredecessors(scopeHolder.getControlFlow().getExitPoint(), false, new PhpInstructionProcessor() {
      @Override
      public boolean processFunctionDeclarationInstruction(PhpFunctionDeclarationInstruction instruction) {
        if (functionExistCondition.value(instruction)) {
          functionExistRef.set(true);
          // Returning false stops the backward walk, since one clash is enough.
          return false;
        }
        return true;
      }
    });

    if (functionExistRef.get()) return PhpBundle.message("validation.function.already.exists");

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
