package com.jetbrains.php.lang.annotator;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.LowPriorityAction;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.completion.PhpKeywordsCompletionContributor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Declare;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpDefine;
import com.jetbrains.php.lang.psi.elements.impl.DeclareImpl;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassConstantsListImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;
import com.jetbrains.php.refactoring.move.constant.PhpMoveFileConstantProcessor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {

  private static class PhpReplaceWithDefineQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {

    protected PhpReplaceWithDefineQuickFix(@Nullable PsiElement constDeclaration) {
      super(constDeclaration);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      final Constant constant = (Constant) startElement;
      final PsiElement value = constant.getValue();
      // Without an initializer there is nothing to pass to define, so the fix does nothing.
      if (null == value) return;
      // The value's source text is copied verbatim, so the define call keeps the expression
      // exactly as written.
      final String define = String.format("define(\"%s\", %s);", PhpLangUtil.toPresentableFQN(constant.getFQN()), value.getText());
      PsiElement parent = constant.getParent();
      // The factory returns the define call, and its parent is the whole statement. That statement
      // goes before the const statement in the same container. It must be inserted before the
      // delete below, because the delete may remove the statement that serves as the anchor.
      parent.getParent().addBefore(PhpPsiElementFactory.createPhpPsiFromText(project, PhpDefine.class, define).getParent(), parent);
      PhpMoveFileConstantProcessor.deleteOriginalConstantDeclaration(constant);
    }

    @NotNull
    @Override
    @IntentionName
    public String getText() {
      return getFamilyName();
    }

    @Override
    @IntentionFamilyName
    @NotNull
    public String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.define.call");
    }
  }

  private static class PhpReplaceWithConstantQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    private PhpReplaceWithConstantQuickFix(Field field) {
      super(field);
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
      PhpClassFieldsList originalList = (PhpClassFieldsList) startElement.getParent();
      // The copy holds only this field, so its text and offsets cover just this declaration. Other
      // fields in the original list are left alone.
      final PhpClassFieldsList list = FieldImpl.copyListWithSingleField((Field) startElement, originalList);
      final Field field = ContainerUtil.getFirstItem(list.getFields());
      final PsiElement defaultValue = field.getDefaultValue();
      if (null == defaultValue) return;
      final String text = list.getText();
      // The prefix is the copied list's text before the field, such as its modifiers. It is
      // carried onto the constant. The dummy class exists only so the text parses as a class
      // constants list.
      String constantText = String.format("class a{%s const %s = %s;}", text.substring(0, field.getTextRangeInParent().getStartOffset()),
                                          field.getName(), defaultValue.getText());
      // Insert first and remove afterwards, so the original list is still there to anchor the
      // insertion.
      originalList.getParent().addBefore(PhpPsiElementFactory.createPhpPsiFromText(project, PhpClassConstantsListImpl.class, constantText),
                                         originalList);
      // Only this field and its doc comment are removed, so sibling fields stay declared.
      PhpMoveClassMemberBase.removeFieldWithPhpDoc((Field) startElement);
    }

    @NotNull
    @Override
    @IntentionName
    public String getText() {
      return getFamilyName();
    }

    @Override
    @IntentionFamilyName
    @NotNull
    public String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.class.constant");
    }
  }

  private static class PhpDeleteFieldQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    private PhpDeleteFieldQuickFix(Field field) {
      super(field);
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
      PhpMoveClassMemberBase.removeFieldWithPhpDoc((Field) startElement);
    }

    @NotNull
    @Override
    @IntentionName
    public String getText() {
      return getFamilyName();
    }

    @Override
    @IntentionFamilyName
    @NotNull
    public String getFamilyName() {
      return PhpBundle.message("intention.family.name.delete.field");
    }
  }

  /**
   * This behaves like the base delete fix, but the LowPriorityAction marker ranks it below other
   * intentions.
   */
  private static class PhpDeleteElementQuickFixLowPriority extends PhpDeleteElementQuickFix implements LowPriorityAction {
    private PhpDeleteElementQuickFixLowPriority(@NotNull PsiElement element, @Nls String elementName) {
      super(element, elementName);
    }
  }

  static class PhpChangeToSupportDirectiveQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    private final String myDirectiveName;

    private PhpChangeToSupportDirectiveQuickFix(PsiElement element, String directiveName) {
      super(element);
      myDirectiveName = directiveName;
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
      // The value 1 is only there to make a parseable declare. Only the directive name is taken
      // from it, so the original directive's value stays as it was.
      final Declare newDeclare =
        PhpPsiElementFactory.createPhpPsiFromText(project, Declare.class, String.format("declare(%s=1)", myDirectiveName));
      final PsiElement directiveNameElement = ContainerUtil.getFirstItem(DeclareImpl.getDirectivesNames(newDeclare));
      // If the parsed declare yields no directive name, the element is left unchanged.
      if (null == directiveNameElement) return;
      startElement.replace(directiveNameElement);
    }

    @NotNull
    @Override
    public String getText() {
      return getFamilyName();
    }

    @Override
    @NotNull
    public String getFamilyName() {
      // The directive name is part of the family name, so the fixes offered for different
      // directives stay distinct.
      return PhpBundle.message("intention.family.name.replace.with", myDirectiveName);
    }

    /**
     * There is one fix per directive supported in the project. If none are supported, the array is
     * empty.
     */
    public static IntentionAction[] getFixes(@NotNull PsiElement directiveName) {
      return ContainerUtil.map2Array(PhpKeywordsCompletionContributor.getSupportedDeclareDirectives(directiveName.getProject()),
                                     IntentionAction.class,
                                     directive -> new PhpChangeToSupportDirectiveQuickFix(directiveName, directive));
    }
  }

  private static class PhpReplaceWithArrayQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {

    protected PhpReplaceWithArrayQuickFix(@Nullable PsiElement listElement) {
      super(listElement);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      final ASTNode node = startElement.getNode();
      final ASTNode lParen = node.findChildByType(PhpTokenTypes.chLPAREN);
      // Taking the first left and the last right parenthesis gives the outermost pair, so nested
      // parentheses in the content do not end the range. Both must exist, or nothing is changed.
      final ASTNode rParen = PhpPsiUtil.getLastChildByType(node, PhpTokenTypes.chRPAREN);
      if (lParen != null && rParen != null) {
        replaceMultiAssignmentElement(project, startElement, lParen.getPsi(), rParen.getPsi(), "[%s]");
      }
    }

    @NotNull
    @Override
    public String getText() {
      return getFamilyName();
    }

    @Override
    @NotNull
    public String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.array");
    }
  }

  private static class PhpReplaceWithListQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {

    private PhpReplaceWithListQuickFix(PsiElement element) {
      super(element);
    }

    @NotNull
    @Override
    public String getText() {
      return getFamilyName();
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile psiFile,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      // The element replaced is the parent of startElement. The bounds are startElement's own
      // first and last children.
      replaceMultiAssignmentElement(project, startElement.getParent(), startElement.getFirstChild(), startElement.getLastChild(),
                                    "list(%s)");
    }

    @NotNull
    @Override
    public String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.list");
    }
  }
}
