/*
 * Adds a @method tag to the PHPDoc of the class that an unresolved method call refers to. The
 * class comes from the member reference around the reported element. applyFix returns early when
 * no class resolves, so getOwner and getDocComment can assume a class exists. getDocComment makes
 * and inserts an empty PHPDoc when the class has none. getTag builds the tag from the call's name,
 * its static-ness and its arguments.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInsight.intention.LowPriorityAction;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethodTag;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Quick fix that adds a @method tag to the class PHPDoc for a non existing class method.
 */
public class PhpAddMethodTagQuickFix extends PhpAddTagBaseQuickFix<PhpClass> implements LowPriorityAction {
  /**
   * Shared single instance; the private constructor below keeps it the only one.
   */
  public static final PhpAddMethodTagQuickFix INSTANCE = new PhpAddMethodTagQuickFix();

  private PhpAddMethodTagQuickFix() {
  }

  @NotNull
  @Override
  protected String getTagName() {
    return "@method";
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // Without this check, getOwner would return null despite its @NotNull contract, and
    // getDocComment's assertion would fail.
    if (findClass(descriptor.getPsiElement()) == null) {
      return;
    }

    super.applyFix(project, descriptor);
  }

  @NotNull
  @Override
  protected PhpClass getOwner(@NotNull PsiElement element) {
    return findClass(element);
  }

  @NotNull
  @Override
  protected PhpDocComment getDocComment(@NotNull PsiElement element) {
    PhpClass phpClass = findClass(element);
    assert phpClass != null;

    PhpDocComment docComment = phpClass.getDocComment();
    if (docComment == null) {
      // A class without PHPDoc gets an empty comment. Adding it to the class's parent just before
      // the class makes it the class's doc comment, and the inserted copy is what gets returned.
      docComment = PhpPsiElementFactory.createPhpPsiFromText(element.getProject(), PhpDocComment.class, "/**\n */");
      docComment = (PhpDocComment)phpClass.getParent().addBefore(docComment, phpClass);
    }

    return docComment;
  }

  @Nullable
  private static PhpClass findClass(@NotNull PsiElement element) {
    MemberReference memberReference = PhpPsiUtil.getParentByCondition(element, MemberReference.INSTANCEOF);
    // Gives null when the element sits inside no member reference, or when that reference resolves
    // to no class.
    return memberReference != null ? PhpQuickFixBase.resolveClassWithErrorReporting(element.getProject(), memberReference, false) : null;
  }

  @NotNull
  @Override
  protected PsiElement getTag(@NotNull Project project, @NotNull PhpClass phpClass, @NotNull PsiElement element) {
    final StringBuilder builder = new StringBuilder("/**\n * @method ");

    MemberReference memberReference = PhpPsiUtil.getParentByCondition(element, MemberReference.INSTANCEOF);
    assert memberReference != null;

    if (memberReference.getReferenceType().isStatic()) {
      builder.append("static ");
    }

    builder.append(element.getText());
    builder.append(PhpAddMethodDeclarationQuickFix.makeParameterList(memberReference));
    builder.append("\n */");

    // The tag is wrapped in a full doc comment so the text parses, and the PhpDocMethodTag inside
    // it is then taken out.
    PhpPsiElement element1 = PhpPsiElementFactory.createPhpPsiFromText(project, PhpDocMethodTag.class, builder.toString());
    return element1;
  }
}
