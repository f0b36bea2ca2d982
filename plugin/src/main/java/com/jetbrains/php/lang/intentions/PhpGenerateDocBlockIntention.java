/*
 * Offers to generate a PHPDoc block for the function or class field under the caret when no doc
 * comment already precedes it. The target is found by walking up from the caret to a function that
 * is not a PhpDocMethod, or to a field whose parent is a class fields node. A field that shares
 * its declaration with others is first split into its own declaration, so the comment applies to
 * it alone. The doc text comes from PhpDocCommentGenerator and is inserted before the element
 * returned by the doc blocks action handler, and the caret then moves to the generated marker. The
 * preview shows the same text without the caret marker.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.actions.generation.PhpGeneratePhpDocBlocksAction;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeFieldTypeToMatchSuperQuickFix;
import com.jetbrains.php.lang.intentions.changeVisibility.PhpChangeVisibilityIntentionBase;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpGenerateDocBlockIntention extends PsiElementBaseIntentionAction {
  /**
   * Excludes PhpDocMethod, so such elements are not targets even though they pass the Function
   * check.
   */
  private static final Condition<PsiElement> FUNCTION_CONDITION = Conditions.and(Function.INSTANCEOF,
                                                                                 Conditions.not(PhpDocMethod.class::isInstance));
  /**
   * Only fields directly under a CLASS_FIELDS node qualify; fields with any other parent type are
   * skipped.
   */
  private static final Condition<PsiElement> FIELD_CONDITION = Conditions.and(Field.INSTANCEOF,
                                                                              e -> PhpPsiUtil.isOfType(e.getParent(),
                                                                                                       PhpElementTypes.CLASS_FIELDS));
  private static final Condition<PsiElement> FIELD_OR_FUNCTION_CONDITION = Conditions.or(FIELD_CONDITION, FUNCTION_CONDITION);

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    // For a grouped field, this call already rewrites the class before any comment is built.
    PsiElement targetElement = getTargetElement(element, project);
    if (targetElement == null) return;

    addComment(project, editor, targetElement);
  }

  /**
   * Rebuilds field as a standalone declaration with the same modifier, readonly flag, name,
   * default value and declared type. It then removes field from its group together with a comma
   * and adds the new declaration before the group. E.g. caret on $b in `public int $a = 1, $b;`
   * yields `public int $b;` followed by `public int $a = 1;`. Returns the Field inside the added
   * declaration, or null if none is found.
   */
  private static @Nullable Field extractFieldFromGroupedDeclaration(@NotNull Project project,
                                                                    @NotNull Field field, @NotNull PsiElement classFields) {
    String defaultValue = PhpChangeVisibilityIntentionBase.getDefaultValueText(field);
    PsiElement newField = PhpPsiElementFactory.createClassField(project,
                                                                field.getModifier(),
                                                                field.isReadonly(),
                                                                field.getName(),
                                                                defaultValue,
                                                                PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(project, field.getDeclaredType(), field));
    PhpCodeEditUtil.removeStatementWithDelivery(field, PhpTokenTypes.opCOMMA);
    PsiElement addedField = classFields.getParent().addBefore(newField, classFields);
    return (Field)PhpPsiUtil.getChildByCondition(addedField, Field.INSTANCEOF);
  }

  private static void addComment(@NotNull Project project, Editor editor, @Nullable PsiElement targetElement) {
    PhpDocComment comment = PhpDocCommentGenerator.constructDocComment(project, targetElement, true);
    if (targetElement != null && comment != null) {
      PsiElement beforeElement = PhpGeneratePhpDocBlocksAction.PhpGeneratePhpDocBlocksActionHandler.getBeforeElement(targetElement);
      // Without an element to insert before, no comment is added.
      if (beforeElement == null) return;

      TextRange docRange = PhpCodeEditUtil.insertDocCommentBeforeAndGetTextRange(beforeElement, comment);
      if (editor != null) {
        // The caret is placed on the marker inside the inserted range only when an editor is
        // present.
        PhpDocCommentGenerator.tryMoveCaretOnMarker(editor, docRange);
      }
    }
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
    if (element == null) return IntentionPreviewInfo.EMPTY;
    // Uses the same target search as invoke, so a grouped field is split here as well.
    PsiElement targetElement = getTargetElement(element, project);
    if (targetElement == null) return IntentionPreviewInfo.EMPTY;
    PhpDocComment comment = PhpDocCommentGenerator.constructDocComment(project, targetElement, true);
    if (comment == null) return IntentionPreviewInfo.EMPTY;
    // The diff runs from empty text to the comment text with the ${CARET} marker stripped, so the
    // preview shows only the new doc block, not its position in the file.
    return new IntentionPreviewInfo.CustomDiff(PhpFileType.INSTANCE, "",
                                               StringUtil.replace(comment.getText(), "${CARET}", ""));
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    PsiElement targetElement = getElement(element);
    if (targetElement != null) {
      PsiElement beforeElement = PhpGeneratePhpDocBlocksAction.PhpGeneratePhpDocBlocksActionHandler.getBeforeElement(targetElement);
      if (beforeElement != null) {
        // The action is offered only when the element the comment would precede has no doc comment
        // right before it, so a second block is never proposed.
        PsiElement prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(beforeElement, true);
        if (!(prev instanceof PhpDocComment)) {
          setText(getNameText());
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Returns the element to document, or null. Functions are returned as found, fields only when
   * they have a parent list, and grouped fields only after they are split out, which edits the
   * PSI.
   */
  private static PsiElement getTargetElement(PsiElement element, Project project) {
    PsiElement targetElement = getElement(element);
    if (targetElement instanceof Function) {
      return targetElement;
    }

    if (targetElement instanceof Field) {
      PhpClassFieldsList classFields = ((Field)targetElement).getParentList();
      if (classFields == null) return null;

      if (PhpHierarchyChecksInspection.isGroupedDeclarations(classFields)) {
        return extractFieldFromGroupedDeclaration(project, (Field)targetElement, classFields);
      }

      return targetElement;
    }
    return null;
  }

  private static @Nullable PsiElement getElement(PsiElement element) {
    // Walks up from element to the first field or function match; GroupStatement is passed as the
    // condition that stops the climb, so the search does not continue past a statement group.
    return PhpPsiUtil.getParentByCondition(element, false, FIELD_OR_FUNCTION_CONDITION, GroupStatement.INSTANCEOF);
  }

  @Override
  public @NotNull @IntentionFamilyName String getFamilyName() {
    return getNameText();
  }

  @IntentionFamilyName
  public static String getNameText() {
    return PhpBundle.message("intention.generate.phpdoc");
  }
}
