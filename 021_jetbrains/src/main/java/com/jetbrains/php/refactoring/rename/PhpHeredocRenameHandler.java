/*
 * Renames the label of a heredoc from the editor caret. getTargetElement maps a caret on either
 * the start or the end token to the HEREDOC_START token. invoke then takes the old label from that
 * token, asks for a new one in a validating dialog, and builds a small heredoc text from which new
 * start and end tokens are parsed. Both tokens are swapped inside a write action wrapped in a
 * command. The element-array invoke does nothing, so renaming works only through the editor path.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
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
  public boolean isAvailableOnDataContext(DataContext dataContext) {
    return getTargetElement(dataContext) != null;
  }

  /**
   * Renaming is reported exactly when the caret is on a heredoc start or end token.
   */
  public boolean isRenaming(DataContext dataContext) {
    return isAvailableOnDataContext(dataContext);
  }

  public void invoke(@NotNull final Project project, final Editor editor, final PsiFile file, final DataContext dataContext) {
    final PsiElement heredocStart = getTargetElement(editor, file);
    assert heredocStart != null;
    String heredocText = heredocStart.getText();
    // Dropping three characters removes the <<< opener. For example, "<<<'EOT'" becomes "'EOT'",
    // and after trimming whitespace and the quote characters below, EOT.
    String oldHeredocName = heredocText.substring(3);
    oldHeredocName = oldHeredocName.trim();

    // Quote characters are passed to the trim helper, so the label is shown and compared without
    // its quotes.
    oldHeredocName = PhpNameUtil.trim(oldHeredocName, '\'', '"');

    final String newName = getName(project, oldHeredocName);
    // A null name means the dialog was cancelled and nothing changes.
    if (newName==null) return;

    // An unchanged name returns before any command, so no empty undo step is recorded.
    if (newName.equals(oldHeredocName)) return;

    String dummyText = newName;
    // Every occurrence of the old label in the start text is replaced, which keeps the opener,
    // quotes and whitespace. With new name END, "<<<'EOT'" becomes "<<<'END'".
    heredocText = StringUtil.replace(heredocText, oldHeredocName, newName);
    final PsiElement heredoc = heredocStart.getParent();

    // A minimal heredoc with the new name, used to create the new start and end tokens
    dummyText = heredocText + "\n" + "heredoc\n" + dummyText + ";" + "\n";
    // Continuing the example, the text is "<<<'END'\nheredoc\nEND;\n". It is stored in a final
    // variable so the Runnables can use it, and it is parsed once for each token type.
    final String finalDummyHeredocText = dummyText;

    // The end token is found before the write. If it is missing, only the start token is replaced.
    final PsiElement heredocEnd = PhpPsiUtil.getChildOfType(heredoc, PhpTokenTypes.HEREDOC_END);

    // The replacement start token is created before the write action; the assert expects parsing
    // to yield one.
    final PsiElement newElement = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.HEREDOC_START, finalDummyHeredocText);
    assert newElement != null;

    // The command groups the change under the name "Rename" for undo, and the write action is
    // required because the PSI tree is modified.
    CommandProcessor.getInstance().executeCommand(project, new Runnable() {
      public void run() {
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          public void run() {
            heredocStart.replace(newElement);
            if (heredocEnd != null) {
              // The end token comes from the same text, so it carries the same new label as the
              // start token.
              heredocEnd.replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.HEREDOC_END, finalDummyHeredocText));
            }
          }
        });
      }
    }, "Rename", null);
  }

  /**
   * Element-based renaming has no effect for this handler.
   */
  public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext) {
  }

  @Nullable
  protected String getName(@NotNull Project p, @NotNull String oldHeredocName) {
    // OK is enabled from the start, and the form is rejected with an invalid-identifier message
    // whenever isValidHeredocIdentifier refuses the typed name.
    SimpleRenameDialog dialog = new SimpleRenameDialog(p, "Rename", oldHeredocName) {
      @Override
      @NotNull
      protected DialogWrapperWithValidation.ValidationResult doValidateForm() {
        String name = getName();
        if (!PhpNameUtil.isValidHeredocIdentifier(name)) {
          return new DialogWrapperWithValidation.ValidationResult(false, PhpBundle.message("validation.invalid.identifier", name));
        }
        return DialogWrapperWithValidation.ValidationResult.VALID;
      }

      @Override
      protected boolean isOKActionEnabledOnInit() {
        return true;
      }
    };
    dialog.show();
    // Cancelling the dialog returns null, which invoke treats as no rename.
    if (!dialog.isOK()) {
      return null;
    }
    return dialog.getName();
  }

  @Nullable
  private static PsiElement getTargetElement(@Nullable DataContext context) {
    // A null context, a missing editor or a missing file gives null, so the handler is not
    // offered.
    if (context == null) return null;

    Editor editor = PlatformDataKeys.EDITOR.getData(context);
    if (editor != null) {
      PsiFile file = LangDataKeys.PSI_FILE.getData(context);
      if (file != null) return getTargetElement(editor, file);
    }
    return null;
  }

  @Nullable
  private static PsiElement getTargetElement(@NotNull final Editor editor, @NotNull final PsiFile file) {
    // A caret on the start token returns that token. On the end token, the parent
    // StringLiteralExpression is asked for its start token. Any other position yields null.
    PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
    if (element==null) return null;
    ASTNode node = element.getNode();
    if (node == null) return null;
    IElementType tt = node.getElementType();
    if (PhpTokenTypes.HEREDOC_START.equals(tt)) {
      return element;
    }
    else if (PhpTokenTypes.HEREDOC_END.equals(tt)) {
      PsiElement heredoc = element.getParent();
      if (heredoc instanceof StringLiteralExpression) {
        // This can still be null if the literal has no HEREDOC_START child.
        return PhpPsiUtil.getChildOfType(heredoc, PhpTokenTypes.HEREDOC_START);
      }
    }

    return null;
  }
}
