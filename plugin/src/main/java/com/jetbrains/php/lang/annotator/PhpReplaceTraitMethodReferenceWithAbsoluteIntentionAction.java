/*
 * Rewrites a bare method name inside a trait `use` block into a `Trait::method` reference and lets
 * the user pick the trait through an inline template. invoke gathers the traits of the enclosing
 * class that declare a method of that name and suggests one. It then replaces the reference inside
 * a write action and starts a template over the trait part, whose lookup offers every matching
 * trait. Because startInWriteAction is false, the read-only check and the template start run
 * outside a write action, and only the tree change is wrapped. generatePreview repeats the
 * computation on a file copy and edits it directly, without a template.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInsight.template.TemplateBuilderImpl;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PhpReplaceTraitMethodReferenceWithAbsoluteIntentionAction extends LocalQuickFixAndIntentionActionOnPsiElement {

  /**
   * Separator placed between the trait name and the method name when the absolute reference is
   * built.
   */
  public static final String SCOPE_OPERATOR = "::";

  PhpReplaceTraitMethodReferenceWithAbsoluteIntentionAction(MethodReference reference) {
    super(reference);
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  public @NotNull String getText() {
    return PhpBundle.message("replace.with.absolute.reference");
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  public @NotNull String getFamilyName() {
    return getText();
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor,
                     @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    // The template needs an editor, so without one nothing is changed.
    if (editor == null) return;

    // The constructor accepts only a MethodReference, so the start element can be cast back to it.
    MethodReference methodReference = (MethodReference) startElement;

    Set<String> possibleTraitNames = getPossibleTraitNames(methodReference);
    // null means that no scope for the use operator or no enclosing class was found. An empty set
    // still passes and is handled by the suggestion step.
    if (possibleTraitNames == null) return;

    String suggestedTraitName = getSuggestedTraitName(methodReference, possibleTraitNames);
    if (suggestedTraitName == null) return;

    String absoluteMethodReference = getAbsoluteMethodReference(methodReference, suggestedTraitName);

    // Checked before the write action, so a read-only file stops the fix before any change is
    // made.
    if (!CommonRefactoringUtil.checkReadOnlyStatus(methodReference)) return;
    MethodReference replacedElement = replaceWithAbsoluteMethodReference(methodReference, absoluteMethodReference);

    // The caret is placed at the start of the new reference so the template begins there.
    editor.getCaretModel().moveToOffset(replacedElement.getTextRange().getStartOffset());

    TemplateBuilderImpl builder = new TemplateBuilderImpl(replacedElement);
    // The first child of the new reference is its trait part. That text range becomes the template
    // field, preset to the suggestion and offering the matching traits as completion choices.
    PsiElement classReference = replacedElement.getFirstPsiChild();
    assert classReference != null;
    builder.replaceRange(classReference.getTextRange(),
                         new ConstantNode(suggestedTraitName).withLookupStrings(possibleTraitNames));
    TemplateManager.getInstance(project).startTemplate(editor, builder.buildInlineTemplate());
  }

  private static MethodReference replaceWithAbsoluteMethodReference(MethodReference methodReference, String absoluteMethodReference) {
    return WriteAction.compute(() -> doReplaceWithAbsoluteMethodReference(methodReference, absoluteMethodReference));
  }

  /**
   * Returns the element now in the tree, which is not the argument after replace, so callers must
   * keep working with the returned reference.
   */
  private static MethodReference doReplaceWithAbsoluteMethodReference(MethodReference methodReference, String absoluteMethodReference) {
    // The method reference is parsed out of a dummy trait "insteadof" rule
    return (MethodReference) methodReference.replace(
      PhpPsiElementFactory.createMethodReference(methodReference.getProject(), "class bar{use foo{" + absoluteMethodReference + " insteadof a;}}"));
  }

  private static @NotNull String getAbsoluteMethodReference(MethodReference methodReference, String suggestedTraitName) {
    // For example, trait `T` and method `hello` give `T::hello`.
    return suggestedTraitName + SCOPE_OPERATOR + methodReference.getName();
  }

  private static @Nullable String getSuggestedTraitName(MethodReference methodReference, Set<String> possibleTraitNames) {
    PhpTraitUseRule traitUseRule = PhpPsiUtil.getParentOfClass(methodReference, PhpTraitUseRule.class);
    assert traitUseRule != null;
    // The assert requires the reference to sit inside a trait use rule. When no trait declares the
    // method, the first trait named in that rule is used; otherwise the set's first item is used.
    // The set comes from Collectors.toSet, so its order, and with it the pick among several
    // matches, is not specified.
    return possibleTraitNames.isEmpty() ? ArrayUtil.getFirstElement(traitUseRule.getTraitNames()) : ContainerUtil.getFirstItem(possibleTraitNames);
  }

  private static @Nullable Set<String> getPossibleTraitNames(MethodReference methodReference) {
    String methodName = methodReference.getName();
    PhpPsiElement operator = PhpCodeInsightUtil.findScopeForUseOperator(methodReference);
    if (operator == null) return null;

    PhpClass containingClass = PhpPsiUtil.getParentOfClass(methodReference, PhpClass.class);
    if (containingClass == null) return null;

    // Only traits that declare a method with the same name are kept. Each one's fully qualified
    // name is passed through createQualifiedName with the scope found above, and the set collapses
    // duplicate names.
    return Arrays.stream(containingClass.getTraits())
      .filter(trait -> trait.findMethodByName(methodName) != null)
      .map(trait -> PhpCodeInsightUtil.createQualifiedName(operator, trait.getFQN()))
      .collect(Collectors.toSet());
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    // The preview runs on a copy of the file, so the reference is located again in that copy.
    MethodReference methodReference = (MethodReference) PsiTreeUtil.findSameElementInCopy(getStartElement(), file);
    Set<String> possibleTraitNames = getPossibleTraitNames(methodReference);
    if (possibleTraitNames == null) return IntentionPreviewInfo.EMPTY;
    String suggestedTraitName = getSuggestedTraitName(methodReference, possibleTraitNames);
    if (suggestedTraitName == null) return IntentionPreviewInfo.EMPTY;
    // Replaces the reference directly, without the write action, read-only check or template used
    // by invoke, and returns DIFF so the change is shown as a diff.
    doReplaceWithAbsoluteMethodReference(methodReference, getAbsoluteMethodReference(methodReference, suggestedTraitName));
    return IntentionPreviewInfo.DIFF;
  }
}
