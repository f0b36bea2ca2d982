package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocPropertyTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Quick fix that declares an accessed but undeclared member as a property tag in the doc comment
 * of the class resolved from the reference.
 */
public class PhpAddPropertyQuickFix extends PhpQuickFixBase {

  @Override
  @NotNull
  public String getName() {
    return "Add @property";
  }

  @NotNull
  public String getFamilyName() {
    return getName();
  }

  @Override
  public void applyFix(@NotNull final Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getPsiElement();
    // The problem element may itself be the member reference, so the search includes the element
    // itself (strict is false).
    MemberReference reference = PsiTreeUtil.getParentOfType(element, MemberReference.class, false);
    if (reference == null) {
      return;
    }
    // A null class is passed on; doFix then does nothing.
    PhpClass aClass = resolveClass(reference, true);
    doFix(project, reference, aClass);
  }

  /**
   * Adds a property tag for the referenced member to the class doc comment, creating the doc comment if needed
   *
   * @param project   current project instance
   * @param reference member reference element
   * @param phpClass  used to generate property
   */
  public static void doFix(Project project, @NotNull MemberReference reference, PhpClass phpClass) {
    if (phpClass != null) {

      PhpDocComment docComment = phpClass.getDocComment();
      PsiElement currentElement = null;
      PsiElement reformatRootElement = null;

      // With no doc comment, a whole comment holding only the new tag is parsed from a dummy class
      // and put before the class's first child.
      if (docComment == null) {
        // php doc doesn't exists
        docComment = PhpPsiElementFactory
          .createFromText(phpClass.getProject(), PhpDocComment.class, "/**\n* @property " + getRefType(project, reference) + " " + reference.getName() + "\n*/ class c { }");
        if (docComment != null) {
          currentElement = phpClass.addBefore(docComment, phpClass.getFirstChild());
          reformatRootElement = currentElement;
        }
      }
      else {
        List<PhpDocPropertyTag> propTags = docComment.getPropertyTags();

        // create new doc tag
        PsiElement docTree =
          PhpPsiElementFactory.createFromText(phpClass.getProject(), PhpDocTag.class, "/**\n*@property " + getRefType(project, reference) + " " + reference.getName() + "\n*/ class c { }");
        // Parsing this fixed template is expected to always yield a tag with an asterisk before
        // it.
        assert docTree != null;
        PsiElement docAsterisk = docTree.getPrevSibling();
        assert docAsterisk != null;

        // now let's find place where we should put our tag
        if (propTags.size() == 0) {
          // Search first DocTag and place property tag prev element before.
          // If not found then place it on the end of DocComment
          PsiElement firstDocTag = findFirstDocTag(docComment);
          PsiElement asteriskAnchor;
          if (firstDocTag != null) {
            asteriskAnchor = firstDocTag.getPrevSibling();
            // Steps back over the whitespace to the asterisk of that tag's line, so the new tag
            // comes before that whole line.
            if (asteriskAnchor instanceof PsiWhiteSpace) {
              asteriskAnchor = asteriskAnchor.getPrevSibling();
            }
          }
          else {
            asteriskAnchor = docComment.getLastChild();
          }

          // The tag goes in first and its asterisk goes before it, so the asterisk ends up just
          // ahead of the tag.
          currentElement = docComment.addBefore(docTree, asteriskAnchor);
          docComment.addBefore(docAsterisk, currentElement);
        }
        else {
          // there is some property tags we will add right after last one
          PsiElement lastPropertyTag = propTags.get(propTags.size() - 1);

          // Asterisk, then tag, are added after the last property tag, so property tags stay
          // grouped in order.
          PsiElement asteriskCloneElement = docComment.addAfter(docAsterisk, lastPropertyTag);
          currentElement = docComment.addAfter(docTree, asteriskCloneElement);
        }

        reformatRootElement = docComment;
      }

      // Null only when parsing the new comment failed; then nothing is opened or reformatted.
      if (currentElement != null) {
        PhpCodeUtil.openRelatedFile(project, currentElement);
        // A new comment is reformatted on its own; an edited comment is reformatted as a whole.
        reformat(reformatRootElement);
      }
    }
  }

  @NotNull
  private static String getRefType(@NotNull Project project, @NotNull MemberReference ref) {
    PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(ref);
    String result = PhpDocUtil.getTypePresentation(project, ref.getType(), scopeForUseOperator);
    return result;
  }


  /**
   * Search for first occurrence of doc comment tag element (ex. @property) in doc comment which not belong to any doc tag.
   */
  @Nullable
  private static PsiElement findFirstDocTag(PhpDocComment docComment) {
    // Walks the comment's top-level AST nodes only, so tags nested inside other tags are skipped.
    PsiElement firstChild = docComment.getFirstChild();
    if (firstChild == null) return null;

    ASTNode node = firstChild.getNode();
    while (node != null) {
      if (node.getElementType() == PhpDocElementTypes.phpDocTag) return node.getPsi();
      node = node.getTreeNext();
    }

    return null;
  }
}
