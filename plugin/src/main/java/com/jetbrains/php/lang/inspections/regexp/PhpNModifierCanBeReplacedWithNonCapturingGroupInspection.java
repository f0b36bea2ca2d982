/*
 * Flags the PCRE n modifier on a PHP regular expression when the pattern has unnamed capturing
 * groups. It offers to drop the modifier and rewrite those groups as non-capturing ones. doCheck
 * runs for each modifier the base inspection supplies, acts only on n, and collects the affected
 * groups. The quick fix keeps smart pointers to those groups so it can find them again after the
 * modifier is deleted. It rewrites them in the PSI in invoke, and builds the same change as plain
 * text for the preview.
 */
package com.jetbrains.php.lang.inspections.regexp;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.intellij.lang.regexp.RegExpFileType;
import org.intellij.lang.regexp.inspection.RegExpReplacementUtil;
import org.intellij.lang.regexp.psi.RegExpGroup;
import org.intellij.lang.regexp.psi.RegExpPattern;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks if /n modifier can be replaced with non-capturing group
 */
public class PhpNModifierCanBeReplacedWithNonCapturingGroupInspection extends PhpRegExpModifierInspectionBase {
  @Override
  protected void doCheck(@NotNull final ProblemsHolder holder,
                         @NotNull final List<Character> phpRegExpModifiers,
                         @NotNull final Character modifier,
                         @NotNull final TextRange textRange,
                         @NotNull final StringLiteralExpression expression,
                         @NotNull final RegExpPattern pattern) {
    // Each call concerns one modifier, and any modifier other than n leaves nothing to report.
    if (!modifier.equals(PhpRegExpModifier.PCRE_N.getCharacter())) return;

    // Under n, unnamed groups do not capture while named groups still do, so only unnamed
    // capturing groups need (?:...) to keep matching and group numbering unchanged once n is
    // removed.
    Collection<RegExpGroup> capturingGroups =
      PsiTreeUtil.findChildrenOfType(pattern, RegExpGroup.class).stream()
        .filter(RegExpGroup::isCapturing)
        .filter(Predicate.not(RegExpGroup::isAnyNamedGroup))
        .collect(Collectors.toList());
    // With no such groups there is nothing to rewrite, so no problem is raised.
    if (capturingGroups.isEmpty()) return;

    // The problem is anchored at textRange within the literal, while the fix receives the whole
    // expression as its start element.
    holder.registerProblem(
      expression,
      textRange,
      PhpBundle.message("inspection.php.regexp.n.modifier.can.be.replaced.with.non.capturing.groups"),
      new PhpReplaceNModifierWithNonCapturingGroupQuickFix(expression, capturingGroups, modifier)
    );
  }

  @Nullable
  @Override
  protected PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // PHP accepts the n modifier from this level on, so this is the minimum level returned.
    return PhpLanguageLevel.PHP820;
  }

  private static class PhpReplaceNModifierWithNonCapturingGroupQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {

    /**
     * Smart pointers let the groups be resolved after deleting the modifier has changed the PSI; a
     * pointer whose element is gone resolves to null.
     */
    private final Collection<SmartPsiElementPointer<RegExpGroup>> myGroups;
    private final char myModifierToDelete;

    protected PhpReplaceNModifierWithNonCapturingGroupQuickFix(PsiElement element,
                                                               Collection<RegExpGroup> groups,
                                                               char modifierToDelete) {
      super(element);
      SmartPointerManager mgr = SmartPointerManager.getInstance(element.getProject());
      myGroups = ContainerUtil.map(groups, group -> mgr.createSmartPsiElementPointer(group));
      myModifierToDelete = modifierToDelete;
    }

    @Override
    public @NotNull String getText() {
      // The action uses the family name as its text.
      return getFamilyName();
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      StringLiteralExpression stringLiteralExpression = ObjectUtils.tryCast(startElement, StringLiteralExpression.class);
      // If the start element is no longer a string literal, the fix ends without making any
      // change.
      if (stringLiteralExpression == null) return;
      PhpRegExpModifierInspectionBase.PhpRemoveRegExpModifierQuickFix.deleteModifier(stringLiteralExpression, myModifierToDelete, project);

      // Deleting the modifier can leave PSI operations pending; this call finishes them and
      // unblocks the document, so the group replacements that follow can edit the same file.
      PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(file.getViewProvider().getDocument());
      // Each group is rebuilt from the unescaped text of its inner pattern and written back
      // through replaceInContext; for example, (a|b) becomes (?:a|b).
      getGroups().forEach(
        group -> RegExpReplacementUtil.replaceInContext(group, "(?:" + group.getPattern().getUnescapedText() + ")")
      );
      // Committing the document brings the PSI in line with the edited text before the fix
      // returns.
      PsiDocumentManager.getInstance(project).commitDocument(file.getViewProvider().getDocument());
    }


    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project,
                                                         @NotNull Editor editor,
                                                         @NotNull PsiFile file) {
      StringLiteralExpression stringLiteralExpression = ObjectUtils.tryCast(getStartElement(), StringLiteralExpression.class);
      // Without a string literal there is nothing to show, so the preview is empty.
      if (stringLiteralExpression == null) return IntentionPreviewInfo.EMPTY;

      String newRegExp = PhpRegExpModifierInspectionBase.PhpRemoveRegExpModifierQuickFix.constructRegExpWithModifiers(
        stringLiteralExpression,
        myModifierToDelete
      );

      // If no regular expression text can be built without the modifier, the preview is also
      // empty.
      if (newRegExp == null) return IntentionPreviewInfo.EMPTY;

      // The preview edits text only, and String.replace rewrites every occurrence of "(pattern)",
      // so the two identical groups in (x)(x) both become (?:x).
      for (RegExpGroup group : getGroups()) {
        String pattern = group.getPattern().getText();
        newRegExp =
          newRegExp.replace("(" + pattern + ")", "(?:" + pattern + ")");
      }

      // The result is re-quoted with the literal's own quote kind, so the diff compares it like
      // for like with getText().
      String result = stringLiteralExpression.isSingleQuote() ? "'" + newRegExp + "'" : "\"" + newRegExp + "\"";
      return new IntentionPreviewInfo.CustomDiff(RegExpFileType.INSTANCE, stringLiteralExpression.getText(), result);
    }

    private Collection<RegExpGroup> getGroups() {
      // Groups deleted since the problem was found resolve to null and are dropped, so the fix and
      // the preview touch only groups still present.
      return myGroups.stream()
        .map(SmartPsiElementPointer::getElement)
        .filter(Objects::nonNull)
        .toList();
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("inspection.php.regexp.replace.n.modifier.with.non.capturing.groups");
    }
  }
}
