/*
 * Offers and performs the insertion of a generated PHPDoc block above the function or class field
 * at the caret. Both isAvailable and invoke find the target through getElement, so they agree on
 * which declaration is meant. isAvailable also requires that no doc comment already sits before
 * the insertion anchor. A field declared in one list together with other fields is first moved
 * into its own declaration. addComment then builds the comment, inserts it and places the caret.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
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
   * Matches any Function except a PhpDocMethod instance, so those elements are never chosen as
   * targets.
   */
  private static final Condition<PsiElement> FUNCTION_CONDITION = Conditions.and(Function.INSTANCEOF, Conditions.not(PhpDocMethod.class::isInstance));
  /**
   * Accepts a Field only when its direct parent has the CLASS_FIELDS element type; fields found
   * elsewhere in the tree are not targets.
   */
  private static final Condition<PsiElement> FIELD_CONDITION = Conditions.and(Field.INSTANCEOF,
                                                                   (PsiElement element) -> PhpPsiUtil.isOfType(element.getParent(), PhpElementTypes.CLASS_FIELDS));
  private static final Condition<PsiElement>
    FIELD_OR_FUNCTION_CONDITION = Conditions.or(FIELD_CONDITION, FUNCTION_CONDITION);

  @Override
  public void invoke(@NotNull Project project,
                     Editor editor,
                     @NotNull PsiElement element) throws IncorrectOperationException {
    // A null target matches neither branch below, so the call then changes nothing.
    final PsiElement targetElement = getElement(element);

    if (targetElement instanceof Function) {
      addComment(project, editor, targetElement);
    }
    else if (targetElement instanceof Field) {
      final Field field = (Field)targetElement;
      final PhpClassFieldsList classFields = field.getParentList();
      // A field without a parent list can be neither grouped nor extracted, so the action stops
      // without editing.
      if (classFields == null) return;

      // When the list is reported as grouped, this field is split into its own declaration so that
      // the new comment attaches to it alone.
      if (PhpHierarchyChecksInspection.isGroupedDeclarations(classFields)) {
        PsiElement extractedField = extractFieldFromGroupedDeclaration(project, field, classFields);
        addComment(project, editor, extractedField);
      }
      else {
        addComment(project, editor, targetElement);
      }
    }
  }

  @Nullable
  private static Field extractFieldFromGroupedDeclaration(@NotNull Project project, @NotNull Field field, @NotNull PsiElement classFields) {
    // The default value, modifier, name and declared type are all read from the field before it is
    // removed below.
    final String defaultValue = PhpChangeVisibilityIntentionBase.getDefaultValueText(field);
    final PsiElement newField = PhpPsiElementFactory.createClassField(project, field.getModifier(), field.getName(), defaultValue,
                                                                      PhpChangeFieldTypeToMatchSuperQuickFix
                                                                        .getDeclaredTypeString(project, field.getDeclaredType(), field));
    // Removes the field from the grouped list together with a neighbouring comma delimiter.
    PhpCodeEditUtil.removeStatementWithDelivery(field, PhpTokenTypes.opCOMMA);

    // The new declaration goes in as a sibling right before the original list. The inserted
    // statement is searched for its Field child, and null is returned if none matches.
    final PsiElement addedField = classFields.getParent().addBefore(newField, classFields);
    return (Field)PhpPsiUtil.<PsiElement>getChildByCondition(addedField, Field.INSTANCEOF);
  }

  private static void addComment(@NotNull Project project, Editor editor, @Nullable PsiElement targetElement) {
    final PhpDocComment comment = PhpDocCommentGenerator.constructDocComment(project, targetElement, true);
    // A null target, as when extraction found no Field, or a null generated comment leaves the
    // file untouched.
    if (targetElement != null && comment != null) {
      // The anchor comes from the bulk PHPDoc generation handler, and isAvailable inspects the
      // same anchor.
      final PsiElement beforeElement = PhpGeneratePhpDocBlocksAction.PhpGeneratePhpDocBlocksActionHandler.getBeforeElement(targetElement);
      if (beforeElement != null) {
        TextRange docRange = PhpCodeEditUtil.insertDocCommentBeforeAndGetTextRange(beforeElement, comment);
        // Without an editor the caret is not moved to the generated marker, but the comment is
        // still inserted.
        if (editor != null) {
          PhpDocCommentGenerator.tryMoveCaretOnMarker(editor, docRange);
        }
      }
    }
  }

  @Override
  public boolean isAvailable(@NotNull Project project,
                             Editor editor,
                             @NotNull PsiElement element) {
    PsiElement targetElement = getElement(element);
    if (targetElement != null) {
      PsiElement beforeElement = PhpGeneratePhpDocBlocksAction.PhpGeneratePhpDocBlocksActionHandler.getBeforeElement(targetElement);
      if (beforeElement != null) {
        // Walks back over whitespace from the anchor. If the nearest preceding sibling is a
        // PhpDocComment, the declaration is already documented, so a method directly preceded by a
        // doc block returns false.
        beforeElement = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(beforeElement, true);
        if (!(beforeElement instanceof PhpDocComment)) {
          // The displayed text uses the same bundle message as the family name.
          setText(getNameText());
          return true;
        }
      }
    }
    return false;
  }

  @Nullable
  private static PsiElement getElement(PsiElement element) {
    // Looks upward from the caret for a matching field or function and stops at a GroupStatement,
    // so a caret inside a braced block does not reach the declaration that encloses it.
    return PhpPsiUtil.getParentByCondition(element, false, FIELD_OR_FUNCTION_CONDITION, GroupStatement.INSTANCEOF);
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return getNameText();
  }

  @IntentionFamilyName
  public static String getNameText() {
    return PhpBundle.message("intention.generate.phpdoc");
  }
}
