/*
 * Asks which class the selected functions should move into and validates the choice. The first
 * function seeds the base dialog. The label names the function when there is one, or counts them
 * when there are several. Interfaces are filtered out of the class chooser. doValidate rejects an
 * interface target, or a class that already has a method named like any selected function.
 */
package com.jetbrains.php.refactoring.move.function;

import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.move.PhpMoveNamedElementToClassDialog;

import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveFunctionToClassDialog extends PhpMoveNamedElementToClassDialog<Function> {
  /**
   * Kept so that every selected function is checked for a name clash, not only the first one that
   * seeds the base dialog.
   */
  private final Collection<Function> myFunctions;

  protected PhpMoveFunctionToClassDialog(@NotNull Collection<Function> functions) {
    super(ContainerUtil.getFirstItem(functions),
          PhpBundle.message("refactoring.move.function.title"),
          getTitle(functions), phpClass -> !phpClass.isInterface());
    myFunctions = functions;
  }

  @NotNull
  private static @Nls String getTitle(@NotNull Collection<Function> functions) {
    // getOnlyItem gives null unless there is exactly one function, which selects the count label;
    // e.g. three functions give the multiple-functions text with 3.
    Function item = ContainerUtil.getOnlyItem(functions);

    @Nls(capitalization = Nls.Capitalization.Sentence)
    String labelText = item == null
                       ?
                       PhpBundle.message("refactoring.move.multiple.functions.label.text.field", functions.size())
                       :
                       PhpBundle.message("refactoring.move.function.label.text.field", item.getName());

    return labelText;
  }

  @Override
  protected @Nullable ValidationInfo doValidate() {
    // Base validation runs first, and its error takes precedence.
    ValidationInfo info = super.doValidate();
    if (info != null) return info;

    PhpClass targetClass = getTargetClass();
    if (targetClass != null) {
      // The chooser filter hides interfaces, but the chosen class is checked again here.
      if (targetClass.isInterface()) {
        return new ValidationInfo(PhpBundle.message("refactoring.move.function.interface.cant.contain.method"), getPreferredFocusedComponent());
      }

      // Validation stops at the first clashing function in iteration order.
      for (Function function : myFunctions) {
        if (targetClass.findMethodByName(function.getName()) != null) {
          // The message names the selected function that caused the clash.
          return new ValidationInfo(PhpBundle.message("refactoring.move.constant.class.already.contains.method",
                                                      myChooser.getClassText(),
                                                      function.getName()), getPreferredFocusedComponent());
        }
      }
    }

    return null;
  }

  @Override
  protected @Nullable String getHelpId() {
    return "php.refactoring.move.file.function";
  }

}
