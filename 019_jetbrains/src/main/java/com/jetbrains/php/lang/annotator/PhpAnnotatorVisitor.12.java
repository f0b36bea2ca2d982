/*
 * Defines the quick fixes that this PHP annotator visitor can offer, each of which edits the PSI
 * tree when the user invokes it. The two IntentionAction fixes find their target by climbing from
 * the element at the caret, and they return without changes when no target is found. The
 * LocalQuickFixAndIntentionActionOnPsiElement fixes work on the start element they were created
 * for. Every new node is made by parsing a small throwaway PHP snippet with PhpPsiElementFactory
 * and taking the wanted element out of it. The default-arm fix then commits the document and
 * starts an inline template over the arm it inserted.
 */
package com.jetbrains.php.lang.annotator;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.LowPriorityAction;
import com.intellij.codeInsight.template.TemplateBuilderImpl;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpDefaultMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {
  /**
   * Rewrites the method reference at the caret so that it is qualified by the stored trait name.
   */
  private static class PhpMakReferenceAbsoluteQuickFix implements IntentionAction {
    /**
     * Used both in the displayed message and as the qualifier written before "::".
     */
    private final String myTraitName;

    private PhpMakReferenceAbsoluteQuickFix(final String traitName) {
      myTraitName = traitName;
    }

    @Override
    public @IntentionName @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.append.absolute.trait", myTraitName);
    }

    /**
     * Always offered; invoke itself does nothing when the caret is not inside a method reference.
     */
    @Override
    public boolean isAvailable(final @NotNull Project project, final Editor editor, final PsiFile file) {
      return true;
    }

    @Override
    public void invoke(final @NotNull Project project, final Editor editor, final PsiFile file) throws IncorrectOperationException {
      // The target is resolved from the caret at invocation time rather than from a stored
      // element.
      final PsiElement file_element = file.findElementAt(editor.getCaretModel().getOffset());

      final PsiElement methodReference =
        PhpPsiUtil.getParentByCondition(file_element, false, MethodReference.class::isInstance);

      if (methodReference == null) {
        return;
      }

      // Parses a dummy class whose trait adaptation block holds the qualified reference and swaps
      // in the parsed MethodReference. For example, trait "Logger" with reference text "log" gives
      // `class a { use T1 {Logger::log}}`, and `Logger::log` replaces `log`.
      methodReference.replace(PhpPsiElementFactory.createPhpPsiFromText(project,
                                                                        MethodReference.class,
                                                                        String.format("class a { use T1 {%s::%s}}",
                                                                                      myTraitName,
                                                                                      methodReference.getText())));
    }

    /**
     * Returning true makes the platform run invoke inside a write action, which the PSI
     * replacement requires.
     */
    @Override
    public boolean startInWriteAction() {
      return true;
    }
  }

  /**
   * Adds one more trait to the trait use list that encloses the caret.
   */
  private static class PhpAddTraitUseRuleQuickFix implements IntentionAction {
    private final String myTraitFQN;

    private PhpAddTraitUseRuleQuickFix(String traitFQN) {
      myTraitFQN = traitFQN;
    }


    @Override
    public @IntentionName @NotNull String getText() {
      // The message shows only the short name of the stored fully qualified name.
      return PhpBundle.message("intention.name.add.trait.to.use.list", PhpLangUtil.toShortName(myTraitFQN));
    }

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.trait.to.use.list");
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      return true;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
      PsiElement currentElement = file.findElementAt(editor.getCaretModel().getOffset());

      PhpUseList useList = (PhpUseList)PhpPsiUtil.getParentByCondition(currentElement, PhpUseList.INSTANCEOF);

      if (useList == null) {
        return;
      }

      // Null when the use list has no declarations yet.
      PhpUse lastDeclaration = ArrayUtil.getLastElement(useList.getDeclarations());

      // With no existing declarations, the new trait is inserted right after the list's first
      // child.
      PsiElement anchor = useList.getFirstChild();

      // With existing declarations, a comma is added after the last one and becomes the anchor, so
      // `use A;` becomes `use A, B;`.
      if (lastDeclaration != null) {
        PsiElement comma = PhpPsiElementFactory.createComma(project);
        anchor = useList.addAfter(comma, lastDeclaration);
      }

      PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(currentElement);

      if (scope == null) {
        return;
      }

      // The scope decides how the fully qualified name is written at this position.
      String traitImportedName = PhpCodeInsightUtil.createQualifiedName(scope, myTraitFQN);

      // Parses a dummy class containing `use <name>;` to obtain a standalone PhpUse node.
      PhpUse importTrait =
        PhpPsiElementFactory.createPhpPsiFromText(project, PhpUse.class, "<?php class a { use " + traitImportedName + ";}");


      useList.addAfter(importTrait, anchor);
    }

    @Override
    public boolean startInWriteAction() {
      return true;
    }
  }


  /**
   * Moves an attribute list so that it becomes the first child of the element that owns it.
   */
  private static class PhpMoveAttributeToStartOfElementQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    private PhpMoveAttributeToStartOfElementQuickFix(PhpAttributesList attribute) {
      super(attribute);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      PsiElement param = startElement.getParent();
      PsiElement atStartOfParam = param.getFirstChild();

      // A copy is inserted first because the original is still in the tree. Deleting the original
      // afterwards leaves only one instance; if the list was already first, the net result is
      // unchanged.
      param.addBefore(startElement.copy(), atStartOfParam);
      startElement.delete();
    }

    @Override
    public @IntentionName @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.move.attribute.to.start.element");
    }
  }


  /**
   * Replaces the start element with a `public` keyword token.
   */
  private static class PhpReplaceWithPublixQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    protected PhpReplaceWithPublixQuickFix(@Nullable PsiElement element) {
      super(element);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      // Builds a public modifier list and takes its kwPUBLIC child as the replacement token.
      startElement.replace(PhpPsiUtil.getChildOfType(
        PhpPsiElementFactory.createModifierList(project, PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC),
        PhpTokenTypes.kwPUBLIC));
    }

    @Override
    public @IntentionName @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.public");
    }
  }

  /**
   * Appends a default arm that throws an exception to a match expression, then lets the user edit
   * its body.
   */
  private static class PhpAddDefaultMatchArmQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    protected PhpAddDefaultMatchArmQuickFix(@Nullable PsiElement element) {
      super(element);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      PhpMatchExpression matchExpression =
        (PhpMatchExpression)PhpPsiUtil.getParentByCondition(startElement, PhpMatchExpression.class::isInstance);
      // Precondition: the start element lies inside a match expression that has no default arm
      // yet.
      assert matchExpression != null && matchExpression.getDefaultMatchArm() == null;

      // The comma goes after the last arm and the new arm after the comma. For example, `match
      // ($x) { 1 => 'a' }` becomes `match ($x) { 1 => 'a', default => throw new
      // \Exception('Unexpected match value') }`.
      PsiElement anchor = ContainerUtil.getLastItem(matchExpression.getMatchArms());

      anchor = matchExpression.addAfter(PhpPsiElementFactory.createComma(project), anchor);

      matchExpression.addAfter(createDefaultMatchArm(project), anchor);

      // Without an editor, the fix ends after the PSI change and no template is started.
      if (editor == null) return;

      // Pending PSI edits must be written to the document before the template manager works on
      // that document.
      PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.getDocument());

      runTemplate(project, editor, file);
    }

    /**
     * Relocates the match expression from the caret and asserts that the caret is still inside it.
     * It moves the caret to the start of the default body and turns the body into one template
     * segment prefilled with its current text, so the user can accept it or type over it.
     */
    private static void runTemplate(@NotNull Project project, Editor editor, PsiFile file) {
      PsiElement currentElement = file.findElementAt(editor.getCaretModel().getOffset());
      PhpMatchExpression matchExpression =
        (PhpMatchExpression)PhpPsiUtil.getParentByCondition(currentElement, false, PhpMatchExpression.class::isInstance);
      assert matchExpression != null;
      PhpDefaultMatchArm defaultMatchArm = matchExpression.getDefaultMatchArm();
      assert defaultMatchArm != null;
      PhpExpression body = defaultMatchArm.getBodyExpression();
      assert body != null;

      editor.getCaretModel().moveToOffset(body.getTextRange().getStartOffset());

      TemplateBuilderImpl builder = new TemplateBuilderImpl(body);
      builder.replaceElement(body, new ConstantNode(body.getText()));

      TemplateManager.getInstance(project).startTemplate(editor, builder.buildInlineTemplate());
    }

    /**
     * Parses a throwaway match statement and extracts its default arm as a node that can be
     * inserted elsewhere.
     */
    private static @NotNull PhpDefaultMatchArm createDefaultMatchArm(@NotNull Project project) {
      PhpDefaultMatchArm defaultMatchArm = PhpPsiElementFactory.createFromText(project,
                                                                               PhpDefaultMatchArm.class,
                                                                               "match (a) { " +
                                                                               "default => " +
                                                                               "throw new \\Exception('Unexpected match value')};");

      assert defaultMatchArm != null;

      return defaultMatchArm;
    }

    @Override
    public @IntentionName @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.default.match.arm");
    }
  }

  /**
   * Performs the same deletion as PhpDeleteElementQuickFix; the LowPriorityAction marker ranks it
   * lower in the intention list.
   */
  private static class PhpDeleteElementQuickFixLowPriority extends PhpDeleteElementQuickFix implements LowPriorityAction {
    private PhpDeleteElementQuickFixLowPriority(@NotNull PsiElement element, @Nls String name) {
      super(element, name);
    }
  }
}
