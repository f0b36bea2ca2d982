/*
 * Reports class fields whose PHPDoc @var type does not match their declared type, and offers fixes
 * in both directions. The visitor compares the globalized doc and declared types for each field
 * and registers the problem on the @var tag. getFixes always offers rewriting the tag, and adds
 * changing the declared type when the doc type can be written as one. The tag fix finds the tag
 * again from the descriptor's start element and its field through getTagOwner, then rebuilds the
 * tag from text.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocFieldTypeMismatchInspection extends PhpInspection {
  /**
   * One stateless instance is reused for every reported problem.
   */
  private static final PhpDocUpdateFieldTypeQuickFix UPDATE_DOC_TYPE = new PhpDocUpdateFieldTypeQuickFix();

  @Nls
  public static String getFixName() {
    return PhpBundle.message("quickfix.phpdoc.update.type");
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpField(Field field) {
        Project project = field.getProject();
        PhpDocComment docComment = field.getDocComment();
        PhpType declaredType = field.getDeclaredType();
        if (docComment == null || PhpDocUtil.hasOnlyNoInspectionTag(docComment) || declaredType.isEmpty()) {
          return;
        }

        PhpDocParamTag varTag = docComment.getVarTag();
        if (varTag == null) {
          return;
        }

        // Both types are made global before comparison, so that a short name and its fully
        // qualified form are compared on equal terms.
        PhpType docType = varTag.getDocType().global(project);
        if (!PhpDocSignatureInspection.typesMatch(project, docType, declaredType.global(project))) {
          // The problem is anchored on the @var tag, and applyFix of the tag fix relies on this
          // when it casts the start element back to a tag.
          holder.registerProblem(varTag, PhpBundle.message("inspection.doc.field.type.mismatch"), getFixes(project, docType, field));
        }
      }

      private LocalQuickFix @NotNull [] getFixes(@NotNull Project project, @NotNull PhpType docType, @NotNull Field field) {
        // The declared-type fix needs a supported doc type that either has a single non-null
        // member, as with Foo|null, or a project where union types are available, which Foo|Bar
        // requires.
        if (PhpUpdateFieldTypeFromPhpDocQuickFix.isSupported(docType) &&
            (docType.filterNull().size() == 1 || PhpLanguageFeature.UNION_TYPES.isSupported(project))) {
          // The flag is true when the doc type has more than one member, null included, so
          // Foo|null passes true.
          String docTypePresentation = PhpTypeDeclarationImpl.createTypeToAdd(field, docType.size() > 1, docType);
          PhpUpdateFieldTypeFromPhpDocQuickFix updateFieldTypeFix = new PhpUpdateFieldTypeFromPhpDocQuickFix(docTypePresentation);

          return new LocalQuickFix[]{UPDATE_DOC_TYPE, updateFieldTypeFix};
        }

        return new LocalQuickFix[]{UPDATE_DOC_TYPE};
      }
    };
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Typed properties exist only from PHP 7.4, so below that level fields have no declared type
    // to compare.
    return PhpLanguageLevel.PHP740;
  }

  /**
   * Returns null when the tag is not inside a doc comment or the comment belongs to something
   * other than a field.
   */
  public static @Nullable Field getTagOwner(@NotNull PhpDocParamTag tag) {
    PhpDocComment docComment = PhpPsiUtil.getParentByCondition(tag, PhpDocComment.INSTANCEOF);
    if (docComment == null) {
      return null;
    }

    return ObjectUtils.tryCast(docComment.getOwner(), Field.class);
  }

  private static class PhpDocUpdateFieldTypeQuickFix extends PhpQuickFixBase {
    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return getFixName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      PhpDocParamTag varTag = ObjectUtils.tryCast(descriptor.getStartElement(), PhpDocParamTag.class);
      if (varTag == null) {
        return;
      }

      Field field = getTagOwner(varTag);
      if (field == null) {
        return;
      }

      // The tag is rewritten to match the declared type; the declared type itself is left
      // unchanged.
      updateDocType(varTag, field.getDeclaredType());
    }

    private static void updateDocType(@NotNull PhpDocParamTag tag, @NotNull PhpType newType) {
      Project project = tag.getProject();
      String typeString = PhpDocUtil.getTypePresentation(project, newType, PhpCodeInsightUtil.findScopeForUseOperator(tag));
      String varName = tag.getVarName();
      // A name foo becomes " $foo"; an empty or null name adds nothing.
      String formattedName = StringUtil.isNotEmpty(varName) ? (" $" + varName) : "";
      PsiElement descriptionPsi = PhpPsiUtil.getChildOfType(tag, PhpDocElementTypes.phpDocTagValue);
      // Any existing tag value text is kept after the type and name.
      String description = descriptionPsi == null ? "" : (" " + descriptionPsi.getText());

      PhpDocParamTag newTag = PhpPsiElementFactory.createFromText(project, PhpDocParamTag.class,
                                                                  "/** @var " + typeString + formattedName + description + "*/");
      if (newTag != null) {
        tag.replace(newTag);
      }
    }
  }
}
