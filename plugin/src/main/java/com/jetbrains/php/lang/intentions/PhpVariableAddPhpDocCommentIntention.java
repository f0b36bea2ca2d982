/*
 * Adds a PHPDoc variable comment above the statement holding the variable at the caret, then
 * selects the TYPE_NAME placeholder in it for the user to overwrite. isAvailable and applyFix
 * locate the variable through the same findVariable lookup, which needs an editor and a file in
 * the project. insertVarPhpDocComment is public and static and accepts any PSI element as anchor.
 * It inserts the comment as PSI, unblocks the document and only then works on caret, selection and
 * indentation through the editor.
 */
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
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.formatter.PhpFormatterUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpVariableAddPhpDocCommentIntention extends IntentionAndQuickFixAction {
  /**
   * Placeholder kept literally in the comment; insertVarPhpDocComment searches the inserted text
   * for it to place the selection.
   */
  private static final String TYPE_NAME = "TYPE_NAME";

  public static final String TEXT = PhpBundle.message("intention.variable.add.phpdoc.comment.family.name");

  /**
   * <var> and <type> are filled in by insertVarPhpDocComment, while TYPE_NAME stays as written and
   * becomes the selection.
   */
  private static final String PHP_DOC_TEMPLATE_VAR =
    "/** <type> TYPE_NAME $<var> */";

  @NotNull
  public String getName() {
    String familyName = getFamilyName();
    if (familyName == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                    "com/jetbrains/php/lang/intentions/PhpVariableAddPhpDocCommentIntention",
                                                    "getName"));
    }
    return familyName;
  }

  @NotNull
  public String getFamilyName() {
    String s = TEXT;
    if (s == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                    "com/jetbrains/php/lang/intentions/PhpVariableAddPhpDocCommentIntention",
                                                    "getFamilyName"));
    }
    return s;
  }

  /**
   * Throws IllegalArgumentException for a null project, otherwise anchors the comment on the
   * Variable found at the caret by the same lookup isAvailable uses.
   */
  public void applyFix(@NotNull final Project project, final PsiFile file, @Nullable final Editor editor) {
    if (project == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                                                       "project", "com/jetbrains/php/lang/intentions/PhpVariableAddPhpDocCommentIntention",
                                                       "applyFix"));
    }
    final Variable variable = findVariable(file, editor);
    insertVarPhpDocComment(project, editor, variable, variable.getName());
  }

  /**
   * True only when findVariable finds a Variable at the caret, so a missing editor or a file
   * outside the project makes the action unavailable.
   */
  public boolean isAvailable(@NotNull final Project project, @Nullable final Editor editor, final PsiFile file) {
    if (project == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                                                       "project", "com/jetbrains/php/lang/intentions/PhpVariableAddPhpDocCommentIntention",
                                                       "isAvailable"));
    }
    return findVariable(file, editor) != null;
  }

  @Nullable
  private static Variable findVariable(@NotNull final PsiFile file, @Nullable final Editor editor) {
    if (file == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                                                       "file", "com/jetbrains/php/lang/intentions/PhpVariableAddPhpDocCommentIntention",
                                                       "findVariable"));
    }

    if (editor == null) {
      return null;
    }

    if (!file.getManager().isInProject(file)) {
      return null;
    }

    final CaretModel caretModel = editor.getCaretModel();

    int position = caretModel.getOffset();

    // With the strict-start flag false, the caret may sit anywhere inside the variable, not only
    // at its first character.
    return PsiTreeUtil.findElementOfClassAtOffset(file, position, Variable.class, false);
  }

  public static void insertVarPhpDocComment(@NotNull final Project project,
                                            @NotNull final Editor editor,
                                            @NotNull final PsiElement anchor,
                                            @NotNull final String variableName) {
    if (project == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                                                       "project", "com/jetbrains/php/lang/intentions/PhpVariableAddPhpDocCommentIntention",
                                                       "insertVarPhpDocComment"));
    }
    if (editor == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                                                       "editor",
                                                       "com/jetbrains/php/lang/intentions/PhpVariableAddPhpDocCommentIntention",
                                                       "insertVarPhpDocComment"));
    }
    if (anchor == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                                                       "anchor", "com/jetbrains/php/lang/intentions/PhpVariableAddPhpDocCommentIntention",
                                                       "insertVarPhpDocComment"));
    }
    if (variableName == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                                                       "variableName", "com/jetbrains/php/lang/intentions/PhpVariableAddPhpDocCommentIntention", "insertVarPhpDocComment"));
    }
    // For a variable named count the text becomes a doc comment holding the project's type tag
    // from PhpCodeUtil.getTypeTag, then TYPE_NAME, then $count.
    final String actualCode = PHP_DOC_TEMPLATE_VAR.replace("<var>", variableName).replace("<type>", PhpCodeUtil.getTypeTag(project));

    // The comment goes before the whole statement bound to the anchor, not directly before the
    // anchor. When no such statement exists, nothing is inserted.
    ASTNode statementNode = PhpFormatterUtil.getBoundStatement(anchor.getNode());

    if (statementNode == null) {
      return;
    }

    final PsiElement statement = statementNode.getPsi();
    final PsiElement parent = statement.getParent();
    if (parent != null) {
      // Both elements are parsed from text and may be null. Without a comment element the method
      // does nothing, and the whitespace is added only when it was created.
      final PsiElement elementToInsert = PhpPsiElementFactory.createFromText(project, PhpDocComment.class, actualCode);
      final PsiElement newLine = PhpPsiElementFactory.createFromText(project, PsiWhiteSpace.class, "");
      if (elementToInsert != null) {
        // addBefore returns the element actually placed in the tree, and every later offset is
        // read from that element rather than from elementToInsert.
        final PsiElement inserted = parent.addBefore(elementToInsert, statement);
        if (newLine != null) {
          parent.addAfter(newLine, inserted);
        }
        final PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
        final Document document = manager.getDocument(parent.getContainingFile());
        if (document != null) {
          // PSI edits leave the document blocked for direct changes. Unblocking it first lets the
          // caret, selection and indent calls below work on text that matches the PSI.
          manager.doPostponedOperationsAndUnblockDocument(document);
        }
        final String selection = TYPE_NAME;
        // The index is relative to the comment's own text. For a comment at offset 100 with
        // TYPE_NAME at index 9, the caret moves to 109 and the next nine characters are selected.
        int selectionPos = inserted.getText().indexOf(TYPE_NAME);
        if (selectionPos >= 0) {
          int selectionStart = inserted.getTextOffset() + selectionPos;
          editor.getCaretModel().moveToOffset(selectionStart);
          // The third argument turns on selection, so moving right by the placeholder's length
          // selects it.
          editor.getCaretModel().moveCaretRelatively(TYPE_NAME.length(), 0, true, false, false);
        }

        // Re-indents only the line where the comment starts, so it lines up with the statement it
        // precedes.
        final int line = editor.getDocument().getLineNumber(inserted.getTextOffset());
        CodeStyleManager.getInstance(project).adjustLineIndent(editor.getDocument(), editor.getDocument().getLineStartOffset(line));
      }
    }
  }
}
