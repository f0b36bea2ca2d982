package com.jetbrains.php.lang.intentions;

import com.intellij.codeInspection.IntentionAndQuickFixAction;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.formatter.PhpFormatterUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpVariableAddPhpDocCommentIntention extends IntentionAndQuickFixAction {
  private static final String TYPE_NAME = "TYPE_NAME";
  /**
   * TYPE_NAME is both the placeholder in this template and the text searched for later to place
   * the selection, so both uses share one constant.
   */
  private static final String PHP_DOC_TEMPLATE_VAR = "/** @var $<var> " + TYPE_NAME + " */";
  public static final String TEXT = PhpBundle.message("intention.variable.add.phpdoc.comment.family.name");

  @NotNull
  @Override
  public String getName() {
    return getFamilyName();
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return TEXT;
  }

  @Override
  public void applyFix(Project project, PsiFile file, @Nullable Editor editor) {
    // Relies on isAvailable having found a variable; a null result here would fail on getName.
    Variable variable = findVariable(file, editor);
    insertVarPhpDocComment(project, editor, variable, variable.getName());
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @Nullable Editor editor, PsiFile file) {
    return findVariable(file, editor) != null;
  }

  @Nullable
  private static Variable findVariable(@NotNull PsiFile file, @Nullable Editor editor) {
    // Without an editor there is no caret offset, so the action is unavailable.
    if (editor == null) {
      return null;
    }
    if (!file.getManager().isInProject(file)) return null;
    CaretModel caretModel = editor.getCaretModel();
    final int position = caretModel.getOffset();
    // With strictStart false, any Variable enclosing the leaf at the caret counts, not only one
    // starting exactly at the offset.
    return PsiTreeUtil.findElementOfClassAtOffset(file, position, Variable.class, false);
  }

  public static void insertVarPhpDocComment(@NotNull Project project,
                                            @NotNull Editor editor,
                                            @NotNull PsiElement anchor,
                                            @NotNull String variableName) {
    String actualCode = PHP_DOC_TEMPLATE_VAR.replace("<var>", variableName);

    // When the anchor has no bound statement, nothing is inserted.
    ASTNode boundStatement = PhpFormatterUtil.getBoundStatement(anchor.getNode());
    if (boundStatement == null) {
      return;
    }
    PsiElement statement = boundStatement.getPsi();
    PsiElement parent = statement.getParent();
    if (parent != null) {
      PsiElement newPhpDoc = PhpPsiElementFactory.createFromText(project, PhpDocComment.class, actualCode);
      // If the factory returns null, the comment is added without this separator.
      PsiElement whiteSpace = PhpPsiElementFactory.createFromText(project, PsiWhiteSpace.class, "");
      if (newPhpDoc != null) {
        // addBefore returns the element actually placed in the tree, and its offsets are used
        // below instead of newPhpDoc's.
        PsiElement insertedElement = parent.addBefore(newPhpDoc, statement);
        if (whiteSpace != null) {
          parent.addAfter(whiteSpace, insertedElement);
        }

        PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
        Document document = manager.getDocument(parent.getContainingFile());
        if (document != null) {
          // Applying the postponed PSI edits keeps the editor document, read below for offsets and
          // lines, in step with the inserted comment.
          manager.doPostponedOperationsAndUnblockDocument(document);
        }

        String selection = TYPE_NAME;
        int selectionPos = insertedElement.getText().indexOf(TYPE_NAME);
        if (selectionPos >= 0) {
          int selectionStart = insertedElement.getTextOffset() + selectionPos;
          editor.getCaretModel().moveToOffset(selectionStart);
          // Moving right by the placeholder length (9) with selection on leaves TYPE_NAME
          // selected.
          editor.getCaretModel().moveCaretRelatively(TYPE_NAME.length(), 0, true, false, false);
        }

        // The line holding the new comment is reindented to match the surrounding code.
        int line = editor.getDocument().getLineNumber(insertedElement.getTextOffset());
        CodeStyleManager.getInstance(project).adjustLineIndent(editor.getDocument(),
                                                               editor.getDocument().getLineStartOffset(line));
      }
    }
  }
}
