/*
 * Copies the PHPDoc comment of a base class member onto a PHP class member that has none, as a
 * local quick fix shared through a single static instance. applyFix climbs from the problem
 * element to the enclosing class member and asks getBaseDocComment for the first documented super
 * member. The copied comment is inserted before the element chosen by the doc-block generation
 * handler.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.actions.generation.PhpGeneratePhpDocBlocksAction;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAddDocCommentFromBaseQuickFix implements LocalQuickFix {

  public static final PhpAddDocCommentFromBaseQuickFix INSTANCE = new PhpAddDocCommentFromBaseQuickFix();

  @Nullable
  static PhpDocComment getBaseDocComment(PsiElement element) {
    if (!(element instanceof PhpClassMember)) return null;
    Ref<PhpDocComment> res = new Ref<>();
    // Processing goes on while the lambda returns true, so the search stops at the first super
    // member that has a doc comment; if none has one, the last set value is null and null is
    // returned.
    PhpClassHierarchyUtils.processSuperMembers((PhpClassMember)element, (classMember, subClass, baseClass) -> {
      res.set(classMember.getDocComment());
      return res.isNull();
    });
    return res.get();
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return PhpBundle.message("intention.family.name.copy.phpdoc.from.parent");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // If there is no enclosing member, element is null and getBaseDocComment returns null, because
    // null fails its instanceof check.
    PhpClassMember element = PhpPsiUtil.getParentByCondition(descriptor.getPsiElement(), PhpClassMember.class::isInstance);
    PhpDocComment docComment = getBaseDocComment(element);
    if (docComment != null) {
      // The base member's comment is copied so that it stays in place and only the copy is
      // inserted.
      PsiElement docCopy = docComment.copy();
      assert docCopy instanceof PhpDocComment : "A copy of PSI element is expected to be PhpDocComment";
      PsiElement before = PhpGeneratePhpDocBlocksAction.PhpGeneratePhpDocBlocksActionHandler.getBeforeElement(element);
      // With no insertion point the fix does nothing.
      if (before != null) {
        PhpCodeEditUtil.insertDocCommentBeforeAndGetTextRange(before, (PhpDocComment)docCopy);
      }
    }
  }
}
