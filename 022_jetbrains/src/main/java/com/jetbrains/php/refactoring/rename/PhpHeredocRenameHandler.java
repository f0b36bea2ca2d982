/*
 * Renames a PHP heredoc or nowdoc label when the caret is on its opening or closing token. The
 * data-context checks resolve the caret to the opening token. invoke then strips an optional b/B
 * prefix and the quotes to get the old label, and asks for a new label through a dialog that
 * checks the heredoc body. Finally it parses a small throwaway heredoc text to get new opening and
 * closing tokens, and swaps both in one undoable command inside a write action. The element-array
 * invoke does nothing.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.refactoring.rename.RenameHandler;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.intentions.stringDoc.PhpHeredocToStringIntention;
import com.jetbrains.php.lang.intentions.stringDoc.PhpStringToHeredocIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.ui.SimpleRenameDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpHeredocRenameHandler implements RenameHandler {
  @Override
  public boolean isAvailableOnDataContext(DataContext dataContext) {
    return getTargetElement(dataContext) != null;
  }

  @Override
  public boolean isRenaming(DataContext dataContext) {
    return isAvailableOnDataContext(dataContext);
  }

  @Override
  public void invoke(@NotNull final Project project, Editor editor, PsiFile file, DataContext dataContext) {
    final PsiElement heredocStart = getTargetElement(editor, file);
    assert heredocStart != null;
    final String heredocStartText = heredocStart.getText();
    // Skips the three-character opener; for b<<<"EOT" the prefix adds one, so the substring starts
    // at 4.
    int index = 3;
    String binStr = "";
    if (heredocStartText.startsWith("b") || heredocStartText.startsWith("B")) {
      binStr = heredocStartText.substring(0, 1);
    }
    // Trimming whitespace and then quote characters turns a start such as <<<"EOT" into the bare
    // label EOT.
    String oldName = PhpNameUtil.trim(heredocStartText.substring(index + binStr.length()).trim(), '\'', '"');
    PsiElement parent = heredocStart.getParent();
    if (parent == null) {
      return;
    }
    // A nowdoc is passed as doubleQuotes false, so the dialog rejects a double-quoted label for
    // it. The start token's next sibling is handed over as the body text that the dialog checks
    // for collisions.
    boolean isNowDoc = PhpHeredocToStringIntention.isNowdoc(parent);
    String newName = getName(project, "Rename", heredocStart.getNextSibling(), oldName, !isNowDoc);
    if (newName == null) {
      return;
    }

    // An unchanged label ends here without creating a command or modifying the file.
    if (newName.equals(oldName)) {
      return;
    }

    // Replacing the label inside the original start text keeps its prefix and quoting; for
    // example, <<<"EOT" renamed to END becomes <<<"END".
    final String newHeredocStartText = StringUtil.replace(heredocStartText, oldName, newName);
    // The closing line of this dummy text uses the label with its quotes cut and a trailing
    // semicolon, after a one-line placeholder body.
    String dummyHeredoc = newHeredocStartText + "\n" +
                      "heredoc\n" + PhpStringToHeredocIntention.cutQuotes(newName) + ";" + "\n";
    // The closing token is captured before any replacement, while it still belongs to the original
    // parent.
    final PsiElement heredocEnd = PhpPsiUtil.getChildOfType(parent, PhpTokenTypes.HEREDOC_END);
    // Both new tokens come from the same dummy text: one lookup takes its start token and the
    // other takes its end token.
    final PsiElement newElement = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.HEREDOC_START, dummyHeredoc);
    final PsiElement builtHeredoc = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.HEREDOC_END, dummyHeredoc);

    // Nothing is modified unless both replacement tokens were parsed.
    if (builtHeredoc != null && newElement != null) {
      CommandProcessor.getInstance().executeCommand(project, new Runnable() {
        @Override
        public void run() {
          ApplicationManager.getApplication().runWriteAction(new Runnable() {
            @Override
            public void run() {
              heredocStart.replace(newElement);
              // If the literal has no closing token, only the start is replaced.
              if (heredocEnd != null) {
                heredocEnd.replace(builtHeredoc);
              }
            }
          });
        }
      }, "Rename", null);
    }
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext) {
  }

  @Nullable
  protected String getName(@NotNull Project project, String dialogTitle, PsiElement expression, @NotNull String oldName, boolean doubleQuotes) {
    return getNameFromDialog(project, dialogTitle, expression, oldName, doubleQuotes, false);
  }

  /**
   * Returns null when the user cancels. When isString is true, the expression is a quoted string,
   * and its outer characters are dropped before the collision checks.
   */
  public static String getNameFromDialog(Project project, String dialogTitle, final PsiElement expression, String oldName, final boolean doubleQuotesAreAvailable, final boolean isString) {
    SimpleRenameDialog dialog = new SimpleRenameDialog(project, dialogTitle, oldName) {
      @Override
      public void init() {
        // Validation is scheduled at open, so an invalid starting name is reported at once even
        // though OK starts enabled.
        scheduleInitialValidation();
        super.init();
      }

      @Override
      @NotNull
      protected ValidationResult doValidateForm() {
        final String name = getName();

        if (!PhpNameUtil.isValidHeredocIdentifier(name, doubleQuotesAreAvailable)) {
          return new ValidationResult(false, PhpBundle.message("validation.invalid.identifier", name));
        }

        String text = expression.getText();

        // Only texts longer than two characters are unwrapped; for example, 'x' is checked as x.
        if (isString && text.length() > 2) {
          text = text.substring(1, text.length() - 1);
        }

        String nameWithSemicolon = name + ";";
        String nameWithSemicolonWithLineBreakFirst = "\n" + nameWithSemicolon;
        String nameWithSemicolonWithLineBreakLast = nameWithSemicolon + "\n";
        String nameWithSemicolonWithLineBreaks = "\n" + nameWithSemicolon + "\n";

        String nameWithLineBreakLast = name + "\n";
        String nameWithLineBreakFirst = "\n" + name;
        String nameWithLineBreaks = "\n" + name + "\n";

        // The new label followed by a semicolon must not form a whole line of the body. For
        // example, with END, the body a\nEND;\nb contains \nEND;\n and is rejected.
        if (text.equals(nameWithSemicolon) ||
            text.startsWith(nameWithSemicolonWithLineBreakLast) ||
            text.endsWith(nameWithSemicolonWithLineBreakFirst) ||
            text.contains(nameWithSemicolonWithLineBreaks)) {
          return new ValidationResult(false, PhpBundle.message("conflict.tag.name.contains.close.tag", nameWithSemicolon));
        }
        // The same whole-line test is repeated for the bare label without a semicolon.
        if (text.equals(name) ||
            text.startsWith(nameWithLineBreakLast) ||
            text.endsWith(nameWithLineBreakFirst) ||
            text.contains(nameWithLineBreaks)) {
          return new ValidationResult(false, PhpBundle.message("conflict.tag.name.contains.close.tag", name));
        }

        return ValidationResult.VALID;
      }

      @Override
      protected boolean isOKActionEnabledOnInit() {
        return true;
      }
    };


    if (!dialog.showAndGet()) {
      return null;
    }
    return dialog.getName();
  }

  @Nullable
  private static PsiElement getTargetElement(@Nullable DataContext context) {
    if (context == null) {
      return null;
    }
    Editor editor = CommonDataKeys.EDITOR.getData(context);
    if (editor != null) {
      PsiFile psiFile = CommonDataKeys.PSI_FILE.getData(context);
      if (psiFile != null) {
        return getTargetElement(editor, psiFile);
      }
    }
    return null;
  }

  @Nullable
  private static PsiElement getTargetElement(@NotNull Editor editor, @NotNull final PsiFile psiFile) {
    PsiElement element = psiFile.findElementAt(editor.getCaretModel().getOffset());
    if (element != null) {
      ASTNode node = element.getNode();
      if (node != null) {
        IElementType type = node.getElementType();
        if (PhpTokenTypes.HEREDOC_START.equals(type)) {
          return element;
        }
        if (PhpTokenTypes.HEREDOC_END.equals(type)) {
          PsiElement parent = element.getParent();
          if (parent instanceof StringLiteralExpression) {
            return PhpPsiUtil.getChildOfType(parent, PhpTokenTypes.HEREDOC_START);
          }
        }
      }
    }
    return null;
  }
}
