/*
 * Declares an undefined field by adding a @property tag to the doc comment of the class that a
 * member reference resolves to. Both applyFix and generatePreview find the enclosing member
 * reference and resolve its class. doFix then builds the tag text from the reference's name and
 * type and inserts it into a new doc comment, after the last @property tag, or before the first
 * other tag. The preview reruns doFix on the file copy when the class is in the same file, and
 * otherwise shows a made-up diff of the new comment above the class header.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInsight.intention.LowPriorityAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocPropertyTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.PhpUndefinedFieldInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAddPropertyQuickFix extends PhpQuickFixBase implements LowPriorityAction {

  @SuppressWarnings("ConstantConditions")
  @Override
  public @NotNull String getName() {
    return PhpUndefinedFieldInspection.ADD_PROPERTY_FIX_NAME;
  }

  public @NotNull String getFamilyName() {
    return getName();
  }

  @Override
  public void applyFix(@NotNull Project project, final @NotNull ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getPsiElement();
    MemberReference ref = PhpPsiUtil.getParentOfClass(element, false, MemberReference.class);
    if (ref == null) {
      return;
    }

    // If resolveClass gives null, doFix does nothing.
    final PhpClass klass = resolveClass(ref, true);
    doFix(project, ref, klass);
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getPsiElement();
    MemberReference ref = PhpPsiUtil.getParentOfClass(element, false, MemberReference.class);
    final PhpClass klass = resolveClass(ref, true);
    if (ref == null || klass == null) {
      return IntentionPreviewInfo.EMPTY;
    }

    // The preview can only edit the copy of the current file, so the class is mapped into that
    // copy; a class in another file gets a custom diff instead.
    if (ref.getContainingFile().getOriginalFile() == klass.getContainingFile().getOriginalFile()) {
      doFix(project, ref, PsiTreeUtil.findSameElementInCopy(klass, element.getContainingFile()));
      return IntentionPreviewInfo.DIFF;
    }

    // The custom diff runs from empty text to the new comment followed by the class header start,
    // e.g. ending in "class Foo { ".
    return new IntentionPreviewInfo.CustomDiff(PhpFileType.INSTANCE,
                                               klass.getContainingFile().getName(),
                                               "",
                                               String.format("%s\nclass %s { ", getFieldDocCommentText(project, ref), klass.getName()));
  }


  public static void doFix(Project project, @NotNull MemberReference ref, PhpClass klass) {
    if (klass != null) {
      PhpDocComment doc = klass.getDocComment();
      PsiElement added = null;
      PsiElement toReformat = null;
      String fieldDoc = getFieldDocCommentText(project, ref);
      if (doc == null) {
        // Parsing the comment in front of a dummy class yields a PhpDocComment node to copy, which
        // is inserted before the class's first child.
        doc = PhpPsiElementFactory.createFromText(klass.getProject(), PhpDocComment.class, fieldDoc + " class c { }");
        if (doc != null) {
          added = klass.addBefore(doc, klass.getFirstChild());
          toReformat = added;
        }
      }
      else {
        List<PhpDocPropertyTag> propTags = doc.getPropertyTags();
        // The same dummy text is parsed for its doc tag; the non-whitespace token before it, held
        // as star, is copied along with the tag to begin the new line.
        PsiElement docComment = PhpPsiElementFactory.createFromText(klass.getProject(), PhpDocTag.class, fieldDoc + " class c { }");
        assert docComment != null;
        PsiElement star = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(docComment, true);
        assert star != null;
        if (propTags.size() == 0) {
          // With no property tags, the new tag goes above the first other tag: stepping back past
          // its whitespace lands on the token before it, and the tag and star are placed in front
          // of that.
          PsiElement addBefore = findFirstDocTag(doc);
          if (addBefore != null) {
            addBefore = addBefore.getPrevSibling();
            if (addBefore instanceof PsiWhiteSpace) {
              addBefore = addBefore.getPrevSibling();
            }
          }
          else {
            // Find last child of doc comment to add at the end
            addBefore = doc.getLastChild();
          }
          added = doc.addBefore(docComment, addBefore);
          doc.addBefore(star, added);
        }
        else {
          PsiElement lastProp = propTags.get(propTags.size() - 1);
          // Existing property tags get the star and then the new tag appended after the last one,
          // keeping all property tags together.
          PsiElement afterStar = doc.addAfter(star, lastProp);
          added = doc.addAfter(docComment, afterStar);
        }
        // Here the whole comment is reformatted, whereas a newly created comment reformats only
        // itself.
        toReformat = doc;
      }
      // If the factory returned null, nothing was added, so nothing is opened or reformatted.
      if (added != null) {
        PhpCodeUtil.openRelatedFile(project, added);
        reformat(toReformat);
      }
    }
  }

  private static @NotNull String getFieldDocCommentText(Project project, @NotNull MemberReference ref) {
    String refType = getRefType(project, ref);
    if (!refType.isEmpty()) {
      refType += ' ';
    }

    final String fieldName = '$' + ref.getName();

    return "/**\n" +
           "* @property " + refType + fieldName + "\n" +
           "*/";
  }

  private static @NotNull String getRefType(@NotNull Project project, @NotNull MemberReference ref) {
    // The type text is built relative to the scope found for use statements around the reference.
    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(ref);
    return PhpDocUtil.getTypePresentation(project, ref.getType(), scope);
  }

  private static @Nullable PsiElement findFirstDocTag(PhpDocComment doc) {
    PsiElement comp = doc.getFirstChild();
    if (comp == null) {
      return null;
    }
    ASTNode node = comp.getNode();
    // Walks the comment's AST children from the first one and returns the first doc tag; null for
    // a comment with no children or no tags.
    while (node != null) {
      if (node.getElementType() == PhpDocElementTypes.phpDocTag) {
        return node.getPsi();
      }
      node = node.getTreeNext();
    }
    return null;
  }
}
