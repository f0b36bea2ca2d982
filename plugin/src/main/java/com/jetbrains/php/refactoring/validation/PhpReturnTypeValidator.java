package com.jetbrains.php.refactoring.validation;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks the return type typed in a change-signature dialog: it must parse, whole, as the return
 * type of a function. An empty text means no return type and passes.
 */
public final class PhpReturnTypeValidator {
  private PhpReturnTypeValidator() {
  }

  public static @Nullable ValidationInfo validate(@NotNull Project project, @Nullable String returnType, @NotNull Function function) {
    String text = StringUtil.notNullize(returnType).trim();
    if (text.isEmpty()) {
      return null;
    }
    Function parsed = PhpPsiElementFactory.createFromText(project, Function.class, "function foo(): " + text + " {}");
    PhpReturnType parsedType = parsed == null ? null : parsed.getReturnType();
    if (parsedType == null || !text.equals(parsedType.getText().trim())) {
      return new ValidationInfo(PhpBundle.message("refactoring.return.type.validation", text));
    }
    return null;
  }
}
