/*
 * Declares a missing PHP field from a field reference at the caret. Both invoke and
 * generatePreview find the enclosing class and the field reference, then call
 * insertFieldFromUsage; the preview skips the editing template. insertFieldFromUsage picks a
 * visibility through getAccessibleInContextAccess. If a real field with that name and staticness
 * already exists, it only widens that field's access. Otherwise it creates a field typed from the
 * reference's global type, attaches a generated doc comment unless that comment is redundant, and
 * can start a template on the new field.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.annotator.PhpAdjustMemberAccessFix;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.inspections.phpdoc.PhpRedundantDocCommentInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddFieldDeclarationQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDeclareFieldIntention extends PhpUndefinedInConstructorIntentionBase {

  @Override
  public void invoke(@NotNull final Project project, @Nullable final Editor editor, final @NotNull PsiElement element) throws IncorrectOperationException {
    // The field is added to the class that lexically encloses the caret, not to a class the
    // reference resolves to.
    PhpClass klazz = PhpPsiUtil.getParentOfClass(element, PhpClass.class);
    FieldReference field = PhpPsiUtil.getParentOfClass(element, false, FieldReference.class);

    if (field != null) {
      String fieldName = field.getName();
      if (klazz != null && fieldName != null) {
        insertFieldFromUsage(project, klazz, field, fieldName, true);
      }
    }
  }

  /**
   * @param project            the project
   * @param klazz              the class to add the field to
   * @param fieldReference     the fieldReference based of which the field will be created
   * @param name               the name for new field
   */
  public static void insertFieldFromUsage(@NotNull Project project,
                                          @NotNull PhpClass klazz,
                                          @NotNull MemberReference fieldReference,
                                          @NotNull String name,
                                          boolean runTemplate) {
    PhpType type = fieldReference.getGlobalType();
    PhpModifier.Access accessibleInContextAccess = getAccessibleInContextAccess(project, klazz, fieldReference);

    if (klazz instanceof PhpClassImpl) {
      // find field with given name
      boolean isStatic = fieldReference.getReferenceType().isStatic();

      // PhpDoc-declared properties and fake renamable elements are filtered out, so only a real
      // declaration counts as an existing field.
      final Field oldField = ContainerUtil.find(((PhpClassImpl)klazz).findOwnFieldsByName(name, isStatic, false),
                                                candidate -> !(candidate instanceof PhpDocProperty) && !(candidate instanceof PhpClassImpl.MyRenamableFakePsiElement));

      if (oldField != null) {
        PhpModifier.Access oldAccess = oldField.getModifier().getAccess();
        // Access is only ever widened. For example, a private field used where protected is needed
        // becomes protected, while a field whose access is already broad enough is left unchanged.
        // In both cases no new field is declared.
        if (accessibleInContextAccess.isWeakerThan(oldAccess)) {
          PhpAdjustMemberAccessFix.getDelegate(accessibleInContextAccess).changeAccess(oldField);
        }
        return;
      }
    }

    // This point is reached when no real field matched, or when klazz is not a PhpClassImpl, in
    // which case no duplicate check is done at all.
    final PsiElement field = PhpAddFieldDeclarationQuickFix.createField(project, klazz, name, type, fieldReference.getReferenceType().isStatic(), accessibleInContextAccess);

    final PhpDocComment docComment = getDocComment(project, field, klazz, type);
    final PsiElement newField = PhpAddFieldDeclarationQuickFix.addFieldToClass(klazz, field, docComment);

    if (runTemplate && newField != null) {
      PhpAddFieldDeclarationQuickFix.runTemplate(newField, PhpAddFieldDeclarationQuickFix.createFieldTemplate(newField), null);
    }
  }

  @NotNull
  public static PhpModifier.Access getAccessibleInContextAccess(@NotNull Project project,
                                                                @NotNull PhpClass klazz,
                                                                @NotNull MemberReference fieldReference) {
    // calculate accessibility in the context of 'fieldReference'
    Collection<PhpClass> currentContext = PhpAnnotatorVisitor.resolveCurrentScope((com.jetbrains.php.lang.psi.elements.PhpReference)fieldReference, null);
    PhpModifier.Access accessibleInContextAccess = PhpAnnotatorVisitor.getStrictestAccessibleInContextReferenceAccess(fieldReference, klazz, currentContext);

    // check if we should use configured default instead
    PhpCodeStyleSettings settings = CodeStyle.getSettings(project).getCustomSettings(PhpCodeStyleSettings.class);
    PhpModifier.Access defaultAccess = settings.FIELDS_DEFAULT_VISIBILITY;

    // The configured default is used only when it is more open than what the context strictly
    // needs. For example, if the context allows private and the default is protected, the result
    // is protected. If the context needs public and the default is private, the result is public.
    if (defaultAccess.isWeakerThan(accessibleInContextAccess)) {
      return defaultAccess;
    }
    return accessibleInContextAccess;
  }

  @Nullable
  public static PhpDocComment getDocComment(@NotNull Project project, @Nullable PsiElement classFields, @NotNull PhpClass klazz, @NotNull PhpType docType) {
    // A doc comment is built only when the doc template for this element is non-empty; otherwise
    // the field is added without one.
    if (!PhpDocCommentGenerator.isTemplateNullOrEmpty(classFields)) {
      String typeHint = PhpDocUtil.getTypePresentation(project, docType, PhpCodeInsightUtil.findScopeForUseOperator(klazz));
      HashMap<String, String> additionalAttributes = new HashMap<>();
      // These two keys are the variables passed to the doc comment template along with the element
      // itself.
      additionalAttributes.put("TYPE_HINT", typeHint);
      additionalAttributes.put("CLASS_NAME", klazz.getName());

      PhpDocComment docComment = PhpDocCommentGenerator.constructDocComment(project, classFields, additionalAttributes);
      Field fieldElement = (Field)PhpPsiUtil.getChildByCondition(classFields, Field.INSTANCEOF);
      // The result is null if classFields has no Field child, if no comment could be constructed,
      // or if the inspection judges the comment redundant for that field.
      return fieldElement != null && docComment != null && !PhpRedundantDocCommentInspection.isRedundantPropertyDocComment(project, fieldElement, docComment) ? docComment : null;
    }

    return null;
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    PsiElement element = getElement(editor, file);
    PhpClass klazz = PhpPsiUtil.getParentOfClass(element, PhpClass.class);
    FieldReference field = PhpPsiUtil.getParentOfClass(element, false, FieldReference.class);
    if (field != null) {
      String fieldName = field.getName();
      if (klazz != null && fieldName != null) {
        // The preview calls the same insertion code with runTemplate false, so no interactive
        // template starts, and it reports the change as a diff.
        insertFieldFromUsage(project, klazz, field, fieldName, false);
        return IntentionPreviewInfo.DIFF;
      }
    }
    return IntentionPreviewInfo.EMPTY;
  }

  @Override
  public boolean startInWriteAction() {
    // The platform does not wrap invoke in a write action.
    return false;
  }

  @Override
  public @NotNull String getFamilyName() {
    return getFamilyNameText();
  }

  @IntentionFamilyName
  public static String getFamilyNameText() {
    return PhpBundle.message("intention.declare.missing.field");
  }
}
