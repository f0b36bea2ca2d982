/*
 * Quick fix that replaces a field's declared type with the type from its PHPDoc tag. isSupported
 * is a static filter that callers can use to decide whether to offer the fix for a doc type.
 * applyFix goes from the PhpDocParamTag at the problem start, to the field that owns it, to the
 * PhpFieldTypeImpl sibling just before that field, and rewrites that type.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.google.common.collect.Sets;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.impl.PhpFieldTypeImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class PhpUpdateFieldTypeFromPhpDocQuickFix extends PhpQuickFixBase {
  /**
   * Doc types that this fix never writes into a field declaration; isSupported checks a type
   * against this set.
   */
  private static final Collection<PhpType> NOT_SUPPORTED_TYPES = Sets.newHashSet(
    PhpType.NULL, PhpType.VOID, PhpType.FALSE, PhpType.CALLABLE, PhpType.RESOURCE
  );

  private final String myDocTypePresentation;

  public PhpUpdateFieldTypeFromPhpDocQuickFix(@NotNull String docTypePresentation) {
    super();

    myDocTypePresentation = docTypePresentation;
  }

  @IntentionFamilyName
  @NotNull
  @Override
  public String getFamilyName() {
    return PhpBundle.message("quickfix.phpdoc.update.field.type", myDocTypePresentation);
  }

  public static boolean isSupported(@NotNull PhpType docType) {
    // Beyond the exact matches in the set, any union that includes void is rejected too, so
    // "int|void" is also unsupported.
    return !NOT_SUPPORTED_TYPES.contains(docType) && !PhpType.intersects(docType, PhpType.VOID);
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PhpDocParamTag varTag = ObjectUtils.tryCast(descriptor.getStartElement(), PhpDocParamTag.class);
    if (varTag == null) {
      return;
    }
    Field field = PhpDocFieldTypeMismatchInspection.getTagOwner(varTag);
    // The declared type sits before the field as a sibling, so a field with no declared type
    // yields null and the fix does nothing.
    PhpFieldTypeImpl actualType = PsiTreeUtil.getPrevSiblingOfType(field, PhpFieldTypeImpl.class);
    if (actualType == null) {
      return;
    }
    actualType.update(varTag.getType());
  }
}
