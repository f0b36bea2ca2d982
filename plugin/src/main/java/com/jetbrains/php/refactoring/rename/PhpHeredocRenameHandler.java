/*
 * Renames a heredoc or nowdoc label from the editor when the caret is on the opening token or on
 * the closing token, which is resolved to the opening token through its string literal. A dialog
 * validates the new label, including a check that it cannot close the string early inside the
 * body. Replacement opening and closing tokens are parsed from a dummy heredoc. Both are swapped
 * in with one write action inside a single undoable command.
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
import com.jetbrains.php.ui.DialogWrapperWithValidation;
import com.jetbrains.php.ui.SimpleRenameDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpHeredocRenameHandler implements RenameHandler {

  public PhpHeredocRenameHandler() {
  }

  @Override
  public boolean isAvailableOnDataContext(DataContext dataContext) {
    return getTargetElement(dataContext) != null;
  }

  public boolean isRenaming(DataContext dataContext) {
    return isAvailableOnDataContext(dataContext);
  }

  public void invoke(@NotNull final Project project, Editor editor, PsiFile psiFile, DataContext dataContext) {
    final PsiElement heredocStart = getTargetElement(editor, psiFile);
    assert heredocStart != null;
    final String heredocStartText = heredocStart.getText();
    // Label text starts after the three characters of "<<<", shifted by one more if there is a
    // binary prefix.
    final int index = "<<<".length();
    String binStr = "";
    // A leading b or B marks a binary string; it is kept aside so it is neither renamed nor
    // treated as part of the label.
    if (heredocStartText.startsWith("b") || heredocStartText.startsWith("B")) {
      binStr = heredocStartText.substring(0, 1);
    }
    // For "b<<<'EOT'" the text after index 4 is "'EOT'"; it is whitespace-trimmed and passed with
    // both quote characters to PhpNameUtil.trim.
    String oldName = PhpNameUtil.trim(heredocStartText.substring(index + binStr.length()).trim(),  '\'', '"');
    final PsiElement parent = heredocStart.getParent();
    if (parent == null) {
      return;
    }
    // Tells the dialog validator whether double quotes may appear in the identifier.
    boolean doubleQuotesAreAvailable = !PhpHeredocToStringIntention.isNowdoc(parent);

    // The start token's next sibling is handed to the dialog, which compares its text with the
    // candidate label to detect a clash with a closing line.
    String name = getName(project, "Rename", heredocStart.getNextSibling(), oldName, doubleQuotesAreAvailable);
    if (name == null) {
      return;
    }
    // Same label means no edit and no command.
    if (name.equals(oldName)) {
      return;
    }

    // Only the part after "<<<" and the prefix is rewritten, so quotes and surrounding whitespace
    // survive, e.g. "<<<\"EOT\"" renamed to END becomes "<<<\"END\"".
    String newHeredocStartText = heredocStartText.substring(0, index + binStr.length()) +
                                 StringUtil.replace(heredocStartText.substring(index + binStr.length()), oldName, name);

    // A throwaway heredoc from which the new start and end tokens are taken
    String dummyHeredoc = newHeredocStartText + "\n" +
                          "heredoc\n" +
                          PhpStringToHeredocIntention.cutQuotes(name) + ";" +
                          "\n";
    // Looked up before the write action; when it is null only the opening token is replaced.
    PsiElement heredocEnd = PhpPsiUtil.getChildOfType(parent, PhpTokenTypes.HEREDOC_END);
    PsiElement newElement = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.HEREDOC_START, dummyHeredoc);
    final PsiElement builtHeredoc = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.HEREDOC_END, dummyHeredoc);
    // Both replacements must exist before editing so the opening and closing labels never end up
    // mismatched.
    if (builtHeredoc == null || newElement == null) {
      return;
    }
    final PsiElement newElement1 = newElement;
    final PsiElement heredocEnd1 = heredocEnd;
    // The command groups the edit into one undo step titled "Rename"; PSI changes must also run
    // inside a write action.
    CommandProcessor.getInstance().executeCommand(project, new Runnable() {
      @Override
      public void run() {
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          @Override
          public void run() {
            heredocStart.replace(newElement1);
            if (heredocEnd1 != null) {
              heredocEnd1.replace(builtHeredoc);
            }
          }
        });
      }
    }, "Rename", null);
  }

  /**
   * Renaming from an element array is a no-op; this handler works only from the editor caret.
   */
  public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext) {
  }


  /**
   * Overridable hook; heredoc renames pass isString false, so the sibling text is checked
   * unstripped.
   */
  @Nullable
  protected String getName(@NotNull Project project, String dialogTitle, PsiElement expression, @NotNull String oldName, boolean doubleQuotes) {
    return getNameFromDialog(project, dialogTitle, expression, oldName, doubleQuotes, false);
  }

  /**
   * Shows the rename dialog and returns the entered name, or null when it is cancelled. With
   * isString set and text longer than two characters, the first and last characters are dropped
   * before the checks.
   */
  public static String getNameFromDialog(final Project project,
                                         final String dialogTitle,
                                         @Nullable final PsiElement expression,
                                         final String oldName,
                                         final boolean doubleQuotesAreAvailable, final boolean isString) {
    SimpleRenameDialog dialog = new SimpleRenameDialog(project, dialogTitle, oldName) {
      @Override
      public void init() {
        scheduleInitialValidation();
        super.init();
      }

      @NotNull
      @Override
      protected ValidationResult doValidateForm() {
        final String varName = getName();
        if (!PhpNameUtil.isValidHeredocIdentifier(varName, doubleQuotesAreAvailable)) {
          return new ValidationResult(false, PhpBundle.message("validation.invalid.identifier", varName));
        }

        String text = null;
        if (expression != null) {
          text = expression.getText();
        }
        if (text != null) {
          if (isString && text.length() > 2) {
            text = text.substring(1, text.length() - 1);
          }

          String varNameWithSemicolon = varName + ";";
          String varNameWithSemicolonWithLineBreakFirst = "\n" + varNameWithSemicolon;
          String varNameWithSemicolonWithLineBreakLast = varNameWithSemicolon + "\n";
          String varNameWithSemicolonWithLineBreaks = "\n" + varNameWithSemicolon + "\n";

          String varNameWithLineBreakLast = varName + "\n";
          String varNameWithLineBreakFirst = "\n" + varName;
          String varNameWithLineBreaks = "\n" + varName + "\n";


          // Checks with the semicolon come first, so the message shows "EOT;" when it applies; for
          // body "a\nEOT;\nb" and name EOT the contains test matches.
          if (text.equals(varNameWithSemicolon) ||
              text.startsWith(varNameWithSemicolonWithLineBreakLast) ||
              text.endsWith(varNameWithSemicolonWithLineBreakFirst) ||
              text.contains(varNameWithSemicolonWithLineBreaks)) {

            return new ValidationResult(false, PhpBundle.message("conflict.tag.name.contains.close.tag", varNameWithSemicolon));
          }
          else if (text.equals(varName) ||
                   text.startsWith(varNameWithLineBreakLast) ||
                   text.endsWith(varNameWithLineBreakFirst) ||
                   text.contains(varNameWithLineBreaks)) {

            return new ValidationResult(false, PhpBundle.message("conflict.tag.name.contains.close.tag", varName));
          }
        }
        return ValidationResult.VALID;
      }

      @Override
      protected boolean isOKActionEnabledOnInit() {
        // OK starts enabled; the validation result governs it afterwards.
        return true;
      }
    };
    if (!dialog.showAndGet()) {
      return null;
    }
    return dialog.getName();
  }

  /**
   * Both an editor and a PSI file must be in the context; otherwise the handler is unavailable.
   */
  @Nullable
  private static PsiElement getTargetElement(@Nullable DataContext dataContext) {
    if (dataContext == null) return null;

    Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    if (editor != null) {
      PsiFile file = CommonDataKeys.PSI_FILE.getData(dataContext);
      if (file != null) {
        return getTargetElement(editor, file);
      }
    }

    return null;
  }

  @Nullable
  private static PsiElement getTargetElement(@NotNull Editor editor, @NotNull PsiFile psiFile) {
    final int offset = editor.getCaretModel().getOffset();
    final PsiElement element = psiFile.findElementAt(offset);
    if (element != null) {
      final ASTNode node = element.getNode();
      if (node != null) {
        final IElementType type = node.getElementType();
        if (PhpTokenTypes.HEREDOC_START.equals(type)) {
          return element;
        }
        // The closing token maps to the opening token only when its parent is a
        // StringLiteralExpression; any other parent yields null.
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
