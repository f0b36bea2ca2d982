package com.jetbrains.php.refactoring.move.constant;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.intentions.PhpReplaceWithAliasIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpGroupUseElement.PhpUseKeyword;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.refactoring.PhpAliasImporter;
import org.jetbrains.annotations.NotNull;

/**
 * Moves constants declared in a file ("const A = 1;").
 */
public class PhpMoveFileConstantProcessor {
  /**
   * Removes the constant from its "const" statement with the comma before it; the statement goes too when the
   * constant was its only one.
   */
  public static void deleteOriginalConstantDeclaration(@NotNull Constant constant) {
    PhpCodeEditUtil.removeStatementWithDelivery(constant, PhpTokenTypes.opCOMMA);
  }

  /**
   * Writes the reference by the name it is imported under in the scope of {@code context}, adding
   * a use statement when the short name is free; a reference that can't be imported stays.
   */
  public static void replaceReferenceWithResolvedImport(@NotNull Project project, @NotNull PsiElement context,
                                                        @NotNull PhpReference reference) {
    String fqn = reference.getFQN();
    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(context);
    if (fqn == null || scope == null || !PhpCodeInsightUtil.isImportSupported(reference)) return;
    PhpUseKeyword keyword = reference instanceof ConstantReference ? PhpUseKeyword.CONSTANT
                          : reference instanceof FunctionReference ? PhpUseKeyword.FUNCTION : PhpUseKeyword.CLASS;
    String name = PhpCodeInsightUtil.findImportedName(scope, fqn, keyword);
    if (name == null && PhpCodeInsightUtil.canImport(scope, fqn, keyword)) {
      PhpAliasImporter.insertUseStatementWithKeyword(StringUtil.nullize(keyword.getValue()), fqn, null, scope);
      name = PhpLangUtil.toShortName(fqn);
    }
    if (name != null) {
      PhpReplaceWithAliasIntention.replaceReference(project, reference, name);
    }
  }
}
