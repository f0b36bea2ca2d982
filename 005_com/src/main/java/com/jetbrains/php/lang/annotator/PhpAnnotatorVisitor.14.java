package com.jetbrains.php.lang.annotator;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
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
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.probablyBug.PhpUncoveredEnumCasesInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpDefaultMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {

  private static class PhpAddTraitUseRuleQuickFix implements IntentionAction {
    private final String myTraitFQN;

    private PhpAddTraitUseRuleQuickFix(String traitFQN) {
      myTraitFQN = traitFQN;
    }

    @IntentionName
    @Override
    @NotNull
    public String getText() {
      return PhpBundle.message("intention.name.add.trait.to.use.list", PhpLangUtil.toShortName(myTraitFQN));
    }

    @Override
    @NotNull
    @IntentionFamilyName
    public String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.trait.to.use.list");
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      // Always offered once registered; invoke itself returns without change when the caret is not
      // in a use list or scope.
      return true;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
      PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
      PhpUseList useList = PhpPsiUtil.getParentOfClass(element, PhpUseList.class);
      if (useList == null) return;

      PhpUse lastDeclaration = ArrayUtil.getLastElement(useList.getDeclarations());
      final PsiElement elementToAddAfter;
      // A comma goes after the last existing trait first, and the new use follows the comma; an
      // empty list gets the new use after its first child instead.
      if (null != lastDeclaration) {
        PsiElement comma = PhpPsiElementFactory.createComma(project);
        elementToAddAfter = useList.addAfter(comma, lastDeclaration);
      }
      else {
        elementToAddAfter = useList.getFirstChild();
      }
      PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(element);
      if (null == scope) return;
      // The trait name is qualified relative to the imports of the enclosing scope, so it may come
      // out short or fully qualified.
      final String traitImportedName = PhpCodeInsightUtil.createQualifiedName(scope, this.myTraitFQN);
      PhpUse traitUseDeclaration =
        PhpPsiElementFactory.createPhpPsiFromText(project, PhpUse.class, "<?php class a { use " + traitImportedName + ";}");
      useList.addAfter(traitUseDeclaration, elementToAddAfter);
    }

    @Override
    public boolean startInWriteAction() {
      // Each fix edits PSI directly in invoke, so it must run inside a write action.
      return true;
    }
  }

  private static class PhpMakeReferenceAbsoluteQuickFix implements IntentionAction {
    private final String myTraitName;

    private PhpMakeReferenceAbsoluteQuickFix(String traitName) {
      myTraitName = traitName;
    }

    @IntentionName
    @NotNull
    @Override
    public String getText() {
      return getFamilyName();
    }

    @Override
    @IntentionFamilyName
    @NotNull
    public String getFamilyName() {
      return PhpBundle.message("intention.family.name.append.absolute.trait", myTraitName);
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      return true;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
      PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
      MethodReference methodReference = PhpPsiUtil.getParentOfClass(element, false, MethodReference.class);
      if (null == methodReference) return;
      // Build the trait-qualified reference inside a dummy trait use block
      String content = String.format("class a { use T1 {%s::%s}}", myTraitName, methodReference.getText());
      PsiElement res = PhpPsiElementFactory.createPhpPsiFromText(project, MethodReference.class, content);
      methodReference.replace(res);
    }

    @Override
    public boolean startInWriteAction() {
      return true;
    }

  }

  private static class PhpReplaceWithPublicQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    protected PhpReplaceWithPublicQuickFix(@Nullable PsiElement element) {
      super(element);
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
      // Builds a throwaway modifier list only to take its public keyword token as the replacement.
      startElement.replace(PhpPsiUtil.getChildOfType(PhpPsiElementFactory.createModifierList(project, PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC), PhpTokenTypes.kwPUBLIC));
    }

    @IntentionName
    @NotNull
    @Override
    public String getText() {
      return getFamilyName();
    }

    @Override
    @IntentionFamilyName
    @NotNull
    public String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.public");
    }
  }

  private static class PhpUpdateTypeFix implements IntentionAction {
    /**
     * Holds no state, so one shared instance serves every registration.
     */
    static final IntentionAction INSTANCE = new PhpUpdateTypeFix();

    @IntentionName
    @NotNull
    @Override
    public String getText() {
      return PhpBundle.message("intention.name.replace.brackets.with.types");
    }

    @Override
    @NotNull
    @IntentionFamilyName
    public String getFamilyName() {
      return getText();
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      return true;
    }

    @Override
    public void invoke(@NotNull Project project,
                       Editor editor, PsiFile file) throws IncorrectOperationException {
      PhpTypeDeclaration typeDeclaration = PhpRemoveBracketsFix.getTypeDeclarationAt(file, editor.getCaretModel().getOffset());
      assert (typeDeclaration != null);

      // Strip bracket notation from references and remember each base type with its array dimension
      Object2IntMap<PhpType> unpluralisedTypes = new Object2IntOpenHashMap<>();
      for (ClassReference reference : typeDeclaration.getClassReferences()) {
        int dimension = getPluralDimension(reference);
        // A dimension of 0 leaves the reference untouched and out of the map.
        if (dimension > 0) {
          removeBrackets(reference);
          // Keys are resolved global types; two references that resolve to the same type share one
          // entry and the last dimension wins.
          unpluralisedTypes.put(reference.resolveLocalType().global(project), dimension);
        }
      }
      // Starts from a copy of the declaration's global type, so the loop never changes the
      // declaration's own type object.
      final PhpType[] newType = new PhpType[]{new PhpType().add(typeDeclaration.getGlobalType())};

      for (Object2IntMap.Entry<PhpType> type : unpluralisedTypes.object2IntEntrySet()) {
        // Each base type is filtered out and added back pluralised to its remembered dimension.
        newType[0] = newType[0].filter(type.getKey()).add(type.getKey().pluralise(type.getIntValue()));
      }
      typeDeclaration.update(newType[0]);
    }

    @Override
    public boolean startInWriteAction() {
      return true;
    }
  }

  public static class PhpAddDefaultMatchArmQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    public PhpAddDefaultMatchArmQuickFix(@Nullable PsiElement element) {
      super(element);
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
      doAddMatchArm(project, startElement);
      // With no editor, such as a batch run, only the arm is added and no template is started.
      if (editor == null) return;
      // PSI edits leave the document blocked for direct changes; it must be synced before a
      // template can edit the text.
      PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.getDocument());
      runTemplate(project, editor, file);
    }

    @NotNull
    @Override
    public IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
      PsiElement startElement = getStartElement();
      // The preview edits the matching element in the preview copy of the file, so the real file
      // stays unchanged.
      PsiElement startElementCopy = PsiTreeUtil.findSameElementInCopy(startElement, file);
      doAddMatchArm(project, startElementCopy);

      return IntentionPreviewInfo.DIFF;
    }

    /**
     * Requires that the caret or element sits inside a match expression with no default arm yet;
     * the assert fails otherwise.
     */
    private static void doAddMatchArm(@NotNull Project project, @NotNull PsiElement startElement) {
      PhpMatchExpression expression = PhpPsiUtil.getParentOfClass(startElement, PhpMatchExpression.class);
      assert expression != null && expression.getDefaultMatchArm() == null;

      // The default body throws so that the new arm changes nothing until the user edits it.
      PhpMatchArm matchArm = PhpPsiElementFactory.createMatchArm(project, "default", "throw new \\Exception('Unexpected match value')");
      PhpUncoveredEnumCasesInspection.PhpAddMissingEnumCasesQuickFix.appendMatchArm(project, expression, matchArm);
    }

    private static void runTemplate(@NotNull Project project,
                                    Editor editor,
                                    PsiFile file) {
      PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
      // Strict is false so the element at the caret may itself be the match expression.
      PhpMatchExpression expression = PhpPsiUtil.getParentOfClass(element, false, PhpMatchExpression.class);
      assert expression != null;
      PhpDefaultMatchArm arm = expression.getDefaultMatchArm();
      assert arm != null;
      PhpExpression bodyExpr = arm.getBodyExpression();
      assert bodyExpr != null;
      editor.getCaretModel().moveToOffset(bodyExpr.getTextRange().getStartOffset());
      TemplateBuilderImpl builder = new TemplateBuilderImpl(bodyExpr);
      // The body text becomes a constant template field, so the user can type over the default
      // throw straight away.
      builder.replaceElement(bodyExpr, new ConstantNode(bodyExpr.getText()));
      TemplateManager.getInstance(project).startTemplate(editor, builder.buildInlineTemplate());
    }


    @IntentionName
    @NotNull
    @Override
    public String getText() {
      return getFamilyName();
    }

    @Override
    @IntentionFamilyName
    @NotNull
    public String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.default.match.arm");
    }
  }
}
