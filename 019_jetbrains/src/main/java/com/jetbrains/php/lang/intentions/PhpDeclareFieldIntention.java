/*
 * Declares a missing class field from a field reference at the caret. It builds a declaration with
 * the reference's globally resolved type, making the field static when the reference is static. A
 * PHPDoc comment with the type is optionally attached before the field is inserted into the class,
 * and a template is then started on the inserted field. The comment is built only when the
 * doc-comment template is non-empty and the inferred type tells more than the field's declared
 * type.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddFieldDeclarationQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDeclareFieldIntention extends PhpUndefinedInConstructorIntentionBase {

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    PhpClass klazz = PhpPsiUtil.getParentByCondition(element, PhpClass.INSTANCEOF);
    FieldReference reference = PhpPsiUtil.getParentByCondition(element, false, FieldReference.INSTANCEOF);
    if (reference == null) {
      return;
    }
    final String name = reference.getName();
    // Nothing is inserted unless both an enclosing class and a named reference are found.
    if (klazz != null && name != null) {
      insertFieldFromUsage(project, klazz, reference, name);
    }
  }

  public static void insertFieldFromUsage(@NotNull Project project, @NotNull PhpClass klazz, @NotNull MemberReference fieldReference, @NotNull String name) {
    PhpType type = fieldReference.getType().global(project);
    PsiElement field = PhpAddFieldDeclarationQuickFix.createField(project, klazz, name, type, fieldReference.getReferenceType().isStatic());
    PhpDocComment comment = getDocComment(project, field, klazz, type);
    // addFieldToClass may return null; in that case no template is run.
    PsiElement insertedField = PhpAddFieldDeclarationQuickFix.addFieldToClass(klazz, field, comment);
    if (insertedField != null) {
      PhpAddFieldDeclarationQuickFix
        .runTemplate(insertedField, PhpAddFieldDeclarationQuickFix.createFieldTemplate(insertedField), null);
    }
  }

  @Nullable
  public static PhpDocComment getDocComment(@NotNull Project project, @Nullable PsiElement field, @NotNull PhpClass klazz, @NotNull PhpType docType) {
    // A null comment means the field is inserted without any PHPDoc.
    if (!PhpDocCommentGenerator.isTemplateNullOrEmpty(field) && canPhpDocTypeAugmentDeclaredType(project, field, docType)) {
      // The type text is formatted against the use-statement scope found for the class.
      String typeHint = PhpDocUtil.getTypePresentation(project, docType, PhpCodeInsightUtil.findScopeForUseOperator(klazz));
      Map<String, String> additionalAttributes = new HashMap<>();
      // These two attributes are the values handed to the doc-comment template when the comment is
      // constructed.
      additionalAttributes.put("TYPE_HINT", typeHint);
      additionalAttributes.put("CLASS_NAME", klazz.getName());
      return PhpDocCommentGenerator.constructDocComment(project, field, additionalAttributes);
    }
    return null;
  }

  /**
   * Unknown parts are stripped first. An all-unknown type gives false, and any plural type gives
   * true. Otherwise the first Field child is compared: a declared `int` against an inferred `int`
   * returns false, so no doc comment is added.
   */
  private static boolean canPhpDocTypeAugmentDeclaredType(@NotNull Project project, @Nullable PsiElement classFields, @NotNull PhpType docType) {
    if (classFields == null) {
      return false;
    }
    PhpType filteredType = docType.filterUnknown();
    if (filteredType.isEmpty()) {
      //phpType is totally unknown
      return false;
    }
    if (filteredType.getTypes().stream().anyMatch(PhpType::isPluralType))
    {
      return true;
    }
    //phpType is equals to native type, no need doc comment
    Field field = PhpPsiUtil.getChildByCondition(classFields, Field.INSTANCEOF);
    if(field == null){
      return false;
    }
    return !field.getDeclaredType().global(project).equals(filteredType);
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return getFamilyNameText();
  }

  @IntentionFamilyName
  public static String getFamilyNameText() {
    return PhpBundle.message("intention.declare.missing.field");
  }
}
