/*
 * Quick fix that turns loose equality into identity: the operator token "==" becomes "===", and
 * any other operator becomes "!==". A shared INSTANCE is exposed, and the constructor is protected
 * so subclasses are still possible.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpNonStrictObjectEqualityQuickFix implements LocalQuickFix {

  public static final PhpNonStrictObjectEqualityQuickFix INSTANCE = new PhpNonStrictObjectEqualityQuickFix();

  private static final String FAMILY_NAME = PhpBundle.message("quickfix.non.strict.object.equality");

  protected PhpNonStrictObjectEqualityQuickFix() {
  }

  @Nls
  @NotNull
  @Override
  public String getName() {
    // The display name is fixed English text, while the family name comes from the bundle.
    return "Replace with identity comparison";
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return FAMILY_NAME;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // The descriptor's element is the operator token itself, which is the part that gets replaced.
    PsiElement operation = descriptor.getPsiElement();

    if (operation != null) {
      // appending "=" to "==" or "!=" yields "1===1;" or "1!==1;", from which the identity operator is taken
      final String text = "1" + operation.getText() + "=" + "1;";

      // Anything that is not opEQUAL is treated as "!=" and mapped to opNOT_IDENTICAL.
      // createFromText parses the snippet and supplies the element of the requested token type.
      operation.replace(PhpPsiElementFactory.createFromText(project, PhpPsiUtil.isOfType(operation, PhpTokenTypes.opEQUAL) ? PhpTokenTypes.opIDENTICAL : PhpTokenTypes.opNOT_IDENTICAL, text));
    }
  }
}
