package com.jetbrains.php.lang.annotator;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInsight.navigation.PsiTargetNavigator;
import com.intellij.codeInsight.unwrap.ScopeHighlighter;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclarationOwner;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import one.util.streamex.StreamEx;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {


  public static class PhpReplaceNullableNotationWithNullAsPartOfUnionType extends LocalQuickFixAndIntentionActionOnPsiElement {

    protected PhpReplaceNullableNotationWithNullAsPartOfUnionType(PsiElement quest) {
      super(quest);
    }

    @Override
    public void                   invoke(@NotNull Project project,
                                         @NotNull PsiFile file,
                                         @Nullable Editor editor,
                                         @NotNull PsiElement startElement,
                                         @NotNull PsiElement endElement) {
      final var resolvedEndPreparedBySuper   = startElement;
      final var typeDeclarationImpl = ObjectUtils.tryCast(startElement.getParent(), PhpTypeDeclarationImpl.class);

      // Nothing is done when the marker is not directly inside a type declaration, or when the
      // declaration already names null, since adding it again would duplicate it.
      if(typeDeclarationImpl == null || typeDeclarationImpl.findNullReference() != null){
          return;
      }
      replaceNullableNotationWithNullReference(typeDeclarationImpl, resolvedEndPreparedBySuper);
    }

    public static void replaceNullableNotationWithNullReference(@NotNull PhpTypeDeclarationImpl typeDeclarationImpl,@NotNull PsiElement nullableNotation){
      // The null type is added before the nullable marker is deleted, so the declaration never
      // loses its nullability between the two edits.
      typeDeclarationImpl.addTypeReference("null");
      nullableNotation.delete();
    }

    @SuppressWarnings("DialogTitleCapitalization")
    public @IntentionName
    @NotNull String getText() {
      return PhpBundle.message("intention.name.replace.nullable.notation.with.null.as.part.union.type");
    }

    @Override
    public @IntentionFamilyName
    @NotNull String getFamilyName() {
      return PhpBundle.message("intention.name.replace.nullable.notation.with.null.as.part.union.type");
    }
  }

  private static class PhpResolvedElementAccessDescriptor {
    static final PhpResolvedElementAccessDescriptor PUBLIC =
      new PhpResolvedElementAccessDescriptor(PhpModifier.Access.PUBLIC, PhpModifier.Access.PUBLIC, null);


    @SuppressWarnings("SameParameterValue")
    private PhpResolvedElementAccessDescriptor(final @NotNull PhpModifier.Access resolvedElementAccess,
                                               final @NotNull PhpModifier.Access accessibleInContextAccess,
                                               final @Nullable String resolvedClassMagicMethodName) {
      myResolvedElementAccess = resolvedElementAccess;
      myAccessibleInContextAccess = accessibleInContextAccess;

      myResolvedClassMagicMethodName = resolvedClassMagicMethodName;
    }

    private @NotNull final PhpModifier.Access myResolvedElementAccess;
    private @NotNull final PhpModifier.Access myAccessibleInContextAccess;

    private @Nullable final String myResolvedClassMagicMethodName;

  }

  static final class PhpRemoveUnionTypeReference extends LocalQuickFixAndIntentionActionOnPsiElement {

    /**
     * The write action cannot start up front because invoke may first show a chooser popup, so
     * every edit below takes its own write action.
     */
    @Override
    public boolean startInWriteAction() {
      return false;
    }

    private PhpRemoveUnionTypeReference(PsiElement reference,PsiElement duplicatedReference) {
      super(reference,duplicatedReference);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {

      // With no editor, in tests, or when both references have the same text, either choice gives
      // the same result, so the start element is removed without asking.
      if (editor == null || startElement.textMatches(endElement) || ApplicationManager.getApplication().isUnitTestMode()) {
        WriteAction.run(()-> {
          removeClassReference(startElement);
        });
        return;
      }

      var scopeHighlighter = new ScopeHighlighter(editor);
      var elementPsiTargetNavigator = new PsiTargetNavigator<>(Arrays.asList(startElement, endElement))
          .presentationProvider(element -> TargetPresentation
            .builder(PhpBundle.message("php.remove.doc.tag.quick.fix.family.name", element.getText())).presentation())
          .builderConsumer(popupBuilder -> popupBuilder
            .setResizable(false)
            .setRequestFocus(true)
            .setItemChosenCallback((itemWithPresentation) -> {
              final var psiElement = itemWithPresentation.dereference();
              // The chosen element can be gone by the time the popup callback runs, so a null
              // result ends the callback without changes.
              if(psiElement == null){
                return;
              }
              // The callback runs outside the fix's own command, so the removal is wrapped in a
              // new command to keep it undoable as one step.
              CommandProcessor.getInstance().executeCommand(project, ()-> {
                WriteAction.run(()-> {
                  removeClassReference(psiElement);
                });
              },psiElement.getText(),null);
            })
            .setItemSelectedCallback((itemWithPresentation)->{
              if(itemWithPresentation == null){
                return;
              }
              // The old highlight is dropped first so that only the currently selected reference
              // is marked.
              scopeHighlighter.dropHighlight();
              final var psiElement = itemWithPresentation.dereference();
              if(psiElement == null){
                return;
              }
              scopeHighlighter.highlight(psiElement, Collections.singletonList(psiElement));
            })
          );

      final var popup = elementPsiTargetNavigator.createPopup(project,PhpBundle.message("popup.title.select.reference.to.remove"));
      // The highlight is cleared on close whether an item was chosen or the popup was cancelled.
      popup.addListener(new JBPopupListener(){
        @Override
        public void onClosed(@NotNull LightweightWindowEvent event) {
          scopeHighlighter.dropHighlight();
        }
      });

      popup.showInBestPositionFor(editor);
    }

    public static void removeClassReference(PsiElement classReference) {
      // Nothing is removed if the file cannot be made writable.
      if(PhpQuickFixBase.ensureFileWritableInQuickFix(classReference.getProject(),
                                                      classReference.getContainingFile().getVirtualFile())) {
        doRemoveClassReference(classReference);
      }
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project,
                                                         @NotNull Editor editor,
                                                         @NotNull PsiFile file) {
      // The preview edits the start element found in the preview copy, never the real file, and it
      // skips the popup and the writability check.
      final PsiElement copyOfStart = PsiTreeUtil.findSameElementInCopy(getStartElement(),file);
      doRemoveClassReference(copyOfStart);
      return IntentionPreviewInfo.DIFF;
    }

    /**
     * The enclosing group is looked up before the removal, because the reference is detached
     * afterwards. The first adjacent '&' or '|' is used as the delimiter to delete with it,
     * checking the previous sibling first; if neither neighbour is one, it is null.
     */
    private static void doRemoveClassReference(PsiElement referenceElement) {
      PhpTypeDeclaration typeDeclaration = PhpPsiUtil.getParentOfClass(referenceElement, PhpTypeDeclaration.class);
      List<PsiElement> classReferenceGroups = PhpTypeDeclarationImpl.getClassReferenceGroups(typeDeclaration);
      PsiElement referenceGroup =
        ContainerUtil.find(classReferenceGroups, ref -> PsiTreeUtil.isAncestor(ref, referenceElement, true));
      IElementType delimiterType = StreamEx.of(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(referenceElement, true),
                                               PhpPsiUtil.getNextSiblingIgnoreWhitespace(referenceElement, true))
        .map(PsiUtilCore::getElementType)
        .findFirst(type -> PhpTokenTypes.opBIT_AND.equals(type) || PhpTokenTypes.opBIT_OR.equals(type))
        .orElse(null);

      PhpCodeEditUtil.removeStatementWithDelivery(referenceElement, delimiterType);

      // Without an enclosing declaration the reference is still removed, and only the group
      // cleanup is skipped.
      if (typeDeclaration == null) return;

      // A group that is left with a single direct reference is unwrapped.
      if (PhpTypeDeclarationImpl.getDirectClassReferences(referenceGroup).size() == 1) {
        PhpUnwrapClassReferenceQuickFix.unwrapGroup(referenceGroup);
      }
      // When the declaration is left with exactly one group and no direct references, that group
      // is unwrapped as well.
      if (PhpTypeDeclarationImpl.getClassReferenceGroups(typeDeclaration).size() == 1 &&
          PhpTypeDeclarationImpl.getDirectClassReferences(typeDeclaration).isEmpty()) {
        PhpUnwrapClassReferenceGroupQuickFix.unwrapTypeDeclarationWithSingleGroup(typeDeclaration);
      }
    }

    @Override
    public @IntentionName @NotNull String getText() {
      return PhpBundle.message("intention.name.remove.duplicated.type");
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.name.remove.duplicated.type");
    }
  }

  protected static class PhpRemoveBracketsFix implements IntentionAction {
    /**
     * The instance is shared because the fix keeps no state and reads everything from the caret at
     * invoke time.
     */
    static final IntentionAction INSTANCE = new PhpRemoveBracketsFix();

    @Override
    public @IntentionName @NotNull String getText() {
      return PhpBundle.message("intention.name.remove.brackets");
    }

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return getText();
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      // The fix is always offered, and invoke quietly does nothing when no declaration or
      // reference is found at the caret.
      return true;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
      int offset = editor.getCaretModel().getOffset();
      PhpTypeDeclaration decl = getTypeDeclarationAt(file, offset);
      if (decl == null) return;
      List<ClassReference> classReferences = decl.getClassReferences();
      ClassReference reference = ContainerUtil.find(classReferences, r -> getRangeUntilLastBracket(r).containsOffset(offset));
      if (reference == null) return;
      removeBrackets(reference);
    }

    /**
     * Returns null when there is no element at the offset or no type declaration owner above it.
     */
    public static @Nullable PhpTypeDeclaration getTypeDeclarationAt(PsiFile file, int offset) {
      PsiElement elementAt = file.findElementAt(offset);
      PhpTypeDeclarationOwner<?> classTypeDeclaration = PhpPsiUtil.getParentOfClass(elementAt, PhpTypeDeclarationOwner.class);
      return classTypeDeclaration != null ? classTypeDeclaration.getTypeDeclaration() : null;
    }

    @Override
    public boolean startInWriteAction() {
      return true;
    }
  }
}
