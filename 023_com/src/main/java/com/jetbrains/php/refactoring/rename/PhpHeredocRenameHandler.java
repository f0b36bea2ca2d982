/*
 * Renames a PHP heredoc or nowdoc label when the caret is on its opening or closing token. Both
 * getTargetElement overloads resolve the caret to the opening token, and isAvailableOnDataContext
 * and isRenaming depend on that lookup. invoke reads the old label from the opening token and asks
 * for a new one through a validating dialog. It then parses a small dummy heredoc that uses the
 * new label and swaps in both the new start and end tokens inside one command and write action.
 * The dialog rejects names that are not valid heredoc identifiers, and names that already appear
 * as a line of the body, where they would close the text early.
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

  public boolean isAvailableOnDataContext(DataContext dataContext) {
    return getTargetElement(dataContext) != null;
  }

  public boolean isRenaming(DataContext dataContext) {
    return isAvailableOnDataContext(dataContext);
  }

  public void invoke(@NotNull final Project project, Editor editor, PsiFile file, DataContext dataContext) {
    final PsiElement heredocStart = getTargetElement(editor, file);
    assert heredocStart != null;
    String heredocStartText = heredocStart.getText();
    // The 3 skips the "<<<" opener, and a leading "b" or "B" prefix adds one more character. For
    // "b<<<'EOT'", binStr is "b" and substring(4) gives "'EOT'", which is trimmed and passed to
    // PhpNameUtil.trim with both quote characters to form oldName.
    int index = 3;
    String binStr = "";
    if (heredocStartText.startsWith("b") || heredocStartText.startsWith("B")) {
      binStr = heredocStartText.substring(0, 1);
    }
    final String oldName = PhpNameUtil.trim(heredocStartText.substring(index + binStr.length()).trim(), '\'', '\"');
    PsiElement parent = heredocStart.getParent();
    if (parent == null) {
      return;
    }
    // Double quotes are offered to the dialog only for heredocs, so a nowdoc label is validated
    // without them.
    boolean isNowDoc = PhpHeredocToStringIntention.isNowdoc(parent);
    // The token after the opening one is handed to the dialog, which scans its text for a line
    // that would clash with the new label.
    final String newName = getName(project, "Rename", heredocStart.getNextSibling(), oldName, !isNowDoc);

    // Null means the dialog was cancelled, so nothing changes.
    if (newName == null) {
      return;
    }

    if (newName.equals(oldName)) {
      return;
    }

    // Every occurrence of oldName after "<<<" and any "b" prefix is replaced, so the prefix
    // and the quotes are kept.
    final String newHeredocStartText = heredocStartText.substring(0, index + binStr.length())
      + StringUtil.replace(heredocStartText.substring(index + binStr.length()), oldName, newName);
    // The dummy source is the new opener, a one-line body "heredoc", and a closing line built from
    // cutQuotes(newName) plus ";". For newName "\"END\"" the closing line comes from cutQuotes
    // applied to that value, which is what a closing label needs.
    final String dummyHeredoc = newHeredocStartText + "\nheredoc\n" + PhpStringToHeredocIntention.cutQuotes(newName) + ";\n";

    // The end token is looked up before any replacement, while the parent still holds the original
    // children. It can be null, and then only the opening token is replaced.
    final PsiElement heredocEnd = PhpPsiUtil.getChildOfType(parent, PhpTokenTypes.HEREDOC_END);
    // The same dummy text is parsed twice, once to get its HEREDOC_START token and once to get its
    // HEREDOC_END token.
    final PsiElement newElement = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.HEREDOC_START, dummyHeredoc);
    final PsiElement builtHeredoc = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.HEREDOC_END, dummyHeredoc);
    // If either token cannot be built from the dummy text, the rename is dropped before any edit.
    if (builtHeredoc == null || newElement == null) {
      return;
    }
    // PSI replacement needs a write action, and the command makes both token swaps one undoable
    // step named "Rename".
    CommandProcessor.getInstance().executeCommand(project, () -> ApplicationManager.getApplication().runWriteAction(() -> {
      heredocStart.replace(newElement);
      if (heredocEnd != null) {
        heredocEnd.replace(builtHeredoc);
      }
    }), "Rename", null);
  }

  /**
   * Renaming from a set of elements is a no-op. This handler works only from the editor caret,
   * through the other invoke.
   */
  public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext) {
  }

  /**
   * This is an overridable hook. It passes isString as false, so the expression text is scanned
   * without cutting off its first and last characters.
   */
  @Nullable
  protected String getName(@NotNull final Project project,
                           String dialogTitle,
                           final PsiElement expression,
                           @NotNull final String oldName,
                           boolean doubleQuotes) {
    return getNameFromDialog(project, dialogTitle, expression, oldName, doubleQuotes, false);
  }

  /**
   * Returns null when the dialog is cancelled, and otherwise the entered name. When isString is
   * true and the text is longer than 2 characters, the first and last characters of the expression
   * text are dropped before scanning.
   */
  public static String getNameFromDialog(final Project project,
                                         String dialogTitle,
                                         final @Nullable PsiElement expression,
                                         final String oldName,
                                         final boolean doubleQuotesAreAvailable,
                                         final boolean isString) {

    final SimpleRenameDialog dialog = new SimpleRenameDialog(project, dialogTitle, oldName) {
      @Override
      public void init() {
        // Validation of the prefilled name is scheduled at startup. Because
        // isOKActionEnabledOnInit returns true, OK is not disabled before that check runs.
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
        String text = null;
        if (expression != null) {
          text = expression.getText();
        }
        if (text != null) {
          if (isString && text.length() > 2) {
            text = text.substring(1, text.length() - 1);
          }

          final String nameWithSemicolon = name + ";";
          final String nameWithSemicolonWithLineBreakFirst = "\n" + nameWithSemicolon;
          final String nameWithSemicolonWithLineBreakLast = nameWithSemicolon + "\n";
          final String nameWithSemicolonWithLineBreaks = "\n" + nameWithSemicolon + "\n";
          final String nameWithLineBreakLast = name + "\n";
          final String nameWithLineBreakFirst = "\n" + name;
          final String nameWithLineBreaks = "\n" + name + "\n";
          // Looks for the name plus ";" as a whole line of the body: the entire text, the first
          // line, the last line, or any inner line. For name "EOT" and text "a\nEOT;\nb", the
          // inner-line test matches and "EOT;" is reported.
          if (text.equals(nameWithSemicolon)
              || (text.startsWith(nameWithSemicolonWithLineBreakLast))
              || (text.endsWith(nameWithSemicolonWithLineBreakFirst))
              || (text.contains(nameWithSemicolonWithLineBreaks))
          ) {
            String conflictingCloseTag = nameWithSemicolon;
            return new ValidationResult(false, PhpBundle.message("conflict.tag.name.contains.close.tag", conflictingCloseTag));
          }
          else if (text.equals(name)
                   || (text.startsWith(nameWithLineBreakLast))
                   || (text.endsWith(nameWithLineBreakFirst))
                   || (text.contains(nameWithLineBreaks))
          ) {
            String conflictingCloseTag = name;
            return new ValidationResult(false, PhpBundle.message("conflict.tag.name.contains.close.tag", conflictingCloseTag));
          }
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
    // Both an editor and a PSI file are required. Otherwise the result is null, and the handler is
    // unavailable.
    if (context == null) return null;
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
  private static PsiElement getTargetElement(@NotNull Editor editor, @NotNull PsiFile psiFile) {
    PsiElement element = psiFile.findElementAt(editor.getCaretModel().getOffset());
    if (element != null) {
      ASTNode node = element.getNode();
      if (node != null) {
        IElementType type = node.getElementType();
        if (PhpTokenTypes.HEREDOC_START.equals(type)) {
          return element;
        }
        // A caret on the closing label maps to the opening token of the same string literal, so
        // invoke always starts from HEREDOC_START.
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
