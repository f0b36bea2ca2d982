/*
 * Reports step-keyword PHPDoc tags on methods when a matching attribute class exists under
 * \Behat\Step\ in the PHP index, and offers to replace each tag with the equivalent PHP 8
 * attribute. The visitor filters by keyword, then by a method owner, then by the index lookup, and
 * registers the problem with a short "#[Name('pattern')]" text. The quick fix rebuilds the
 * attribute with the fully qualified name, adds it to the owner and then deletes the tag. The
 * inspection runs only at PHP 8.0 and above.
 */
package com.jetbrains.php.behat;

import com.intellij.codeInspection.CommonQuickFixBundle;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.behat.steps.BehatPatternExtractor;
import com.jetbrains.php.behat.steps.generation.BehatForceStepDefinitionsSnippetProvider;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.attributes.PhpAddAttributeQuickFixBase;
import com.jetbrains.php.lang.inspections.phpdoc.PhpRemoveDocTagQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BehatDocStepCanBeConvertedToAttributeInspection extends PhpInspection {
  private static final String BEHAT_STEP_NAMESPACE = "\\Behat\\Step\\";

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpDocTag(PhpDocTag tag) {
        String stepName = getStepName(tag);
        // Any tag whose name is not a step keyword (in any case: the keywords are lower case) is
        // ignored, which keeps the index lookup below off the path for ordinary doc tags.
        if (!BehatForceStepDefinitionsSnippetProvider.STEP_DEFINITION_KEYWORDS.contains(StringUtil.toLowerCase(stepName))) {
          return;
        }

        // A tag whose parent is not a doc comment, or whose comment belongs to something other
        // than a method, is skipped.
        PhpDocComment comment = ObjectUtils.tryCast(tag.getParent(), PhpDocComment.class);
        if (comment == null || !(comment.getOwner() instanceof Method)) {
          return;
        }

        // Without a resolvable attribute class the replacement would name an unknown type, so
        // nothing is reported.
        if (!behatStepAttributeExists(stepName, holder)) {
          return;
        }

        String attributeText = getAttributeTextPresentable(tag);
        // Null means no pattern could be extracted from the tag, and then no problem is
        // registered.
        if (attributeText != null) {
          // The problem sits on the comment, so the tag's range relative to the comment narrows
          // the highlight to the tag.
          holder.registerProblem(comment,
                                 tag.getTextRangeInParent(),
                                 BehatBundle.message("inspection.message.can.be.replaced.with", attributeText),
                                 new BehatReplaceStepDocCommentWithAttributeQuickFix(tag));
        }
      }
    };
  }

  private static boolean behatStepAttributeExists(String keyword, @NotNull ProblemsHolder holder) {
    return !PhpIndex.getInstance(holder.getProject()).getAnyByFQN(BEHAT_STEP_NAMESPACE + keyword).isEmpty();
  }

  private static @Nullable String getAttributeTextPresentable(PhpDocTag tag) {
    return getAttributeListText(tag, getStepName(tag));
  }

  private static @NotNull String getStepName(PhpDocTag tag) {
    return StringUtil.trimStart(tag.getName(), "@");
  }

  private static @Nullable String getAttributeListText(PhpDocTag tag, String name) {
    String text = getAttributeText(tag, name);
    // Wraps the call text, e.g. Given('x') becomes #[Given('x')].
    return text != null ? "#[" + text + "]" : null;
  }

  private static @Nullable String getAttributeText(PhpDocTag tag, String name) {
    String pattern = BehatPatternExtractor.extractPatternText(tag);
    if (pattern == null) {
      return null;
    }
    // The pattern is wrapped in single quotes, with single quotes inside it escaped, and the backslashes that PHP would
    // read as an escape (before a backslash, a quote or the end); others, as in \d, stay as written.
    return "%s('%s')".formatted(name, pattern.replaceAll("\\\\(?=[\\\\']|$)", "\\\\\\\\").replace("'", "\\'"));
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Attributes require PHP 8.0, so lower language levels are not checked.
    return PhpLanguageLevel.PHP800;
  }

  private static class BehatReplaceStepDocCommentWithAttributeQuickFix extends LocalQuickFixOnPsiElement {
    protected BehatReplaceStepDocCommentWithAttributeQuickFix(@NotNull PhpDocTag element) {
      super(element);
    }

    @Override
    public @NotNull String getText() {
      // getStartElement yields null once the tag is gone, and then the family name is shown
      // instead.
      if (getStartElement() instanceof PhpDocTag tag) {
        String attributeText = getAttributeTextPresentable(tag);
        return CommonQuickFixBundle.message("fix.replace.with.x", attributeText);
      }
      return getFamilyName();
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile psiFile,
                       @NotNull PsiElement docTag,
                       @NotNull PsiElement endElement) {
      // The owner must accept attributes; otherwise the fix does nothing and leaves the tag in
      // place.
      PhpDocComment comment = PhpPsiUtil.getParentOfClass(docTag, PhpDocComment.class);
      if (comment == null || !(comment.getOwner() instanceof PhpAttributesOwner attributesOwner)) {
        return;
      }

      // The attribute text is read from the tag, so it has to be added before the tag is removed.
      addStepAttribute((PhpDocTag)docTag, attributesOwner);
      PhpRemoveDocTagQuickFix.remove((PhpDocTag)docTag);
    }

    private static void addStepAttribute(PhpDocTag docTag, PhpAttributesOwner attributesOwner) {
      // Unlike the message text, this uses the fully qualified name, e.g.
      // \Behat\Step\Given('...'). requireNonNull throws if the pattern can no longer be extracted.
      String attributeText = BEHAT_STEP_NAMESPACE + getStepName(docTag);
      PhpAddAttributeQuickFixBase.addAttribute(attributesOwner, Objects.requireNonNull(getAttributeText(docTag, attributeText)));
    }

    @Override
    public @NotNull String getFamilyName() {
      return BehatBundle.message("intention.family.name.replace.with.attribute.step");
    }
  }
}
