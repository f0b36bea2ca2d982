/*
 * Reports the PHP closing tag of a file's first top-level group statement when the HTML view of
 * the same file ends in an XML prolog element. Only the file-level visit is overridden, so the
 * check runs once per PHP file and registers at most one problem, on the closing tag itself.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpRedundantClosingTagInspection extends PhpInspection {

  /**
   * Looked up in the bundle once, when the class loads, and reused for every problem reported.
   */
  public static final String PROBLEM_DESCRIPTION = PhpBundle.message("inspection.redundant.closing.tag.problem");

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpFile(PhpFile file) {
        // getChildrenOfType returns null rather than an empty array when there is no group
        // statement child, hence the null check; only the first one is examined.
        GroupStatement[] pos = PsiTreeUtil.getChildrenOfType(file, GroupStatement.class);
        if (pos != null && pos.length > 0) {
          GroupStatement statement = pos[0];
          PsiElement phpCloseTag = PhpPsiUtil.getChildOfType(statement, PhpTokenTypes.PHP_CLOSING_TAG);
          if (phpCloseTag != null) {
            // The same file is also read as HTML through its view provider; a null result means
            // there is no HTML tree, and nothing is reported.
            PsiFile htmlPsi = file.getViewProvider().getPsi(HTMLLanguage.INSTANCE);
            if (htmlPsi != null) {
              PsiElement[] htmlPsiChilds = htmlPsi.getChildren();
              if (htmlPsiChilds.length > 0) {
                PsiElement document = htmlPsiChilds[0];
                // The tag is reported only when the last child of the first HTML child is an XML
                // prolog; any other last child leaves it unreported.
                PsiElement prolog = document.getLastChild();
                if (prolog != null && PhpPsiUtil.isOfType(prolog, XmlElementType.XML_PROLOG)) {
                  holder.registerProblem(phpCloseTag, PROBLEM_DESCRIPTION);
                }
              }
            }
          }
        }
      }
    };
    return visitor;
  }
}
