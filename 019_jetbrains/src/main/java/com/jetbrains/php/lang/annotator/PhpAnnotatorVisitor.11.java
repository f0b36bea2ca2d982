/*
 * Supplies editor fixes for PHP type declarations and member access: one turns a nullable marker
 * into an explicit null member of a union type, one drops a duplicated union member, two act on
 * bracketed class references in the type declaration found at the caret, and one replaces a
 * coalescing token after a member reference's class reference with the element built by
 * createQuest. Fixes whose startInWriteAction returns true do their edits directly. The
 * duplicate-removal fix returns false, so it can show a chooser popup first and open its own write
 * action for the edit. Both bracket fixes locate their declaration through the shared
 * getTypeDeclarationAt helper.
 */
package com.jetbrains.php.lang.annotator;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.unwrap.ScopeHighlighter;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.vfs.ReadonlyStatusHandler;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclarationOwner;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import gnu.trove.TObjectIntHashMap;
import java.util.Arrays;
import java.util.Collections;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {


  /**
   * Quick fix anchored on the nullable-notation element given to the constructor; it turns that
   * notation into a null member of its own type declaration.
   */
  public static class PhpReplaceNullableNotationWithNullAsPartOfUnionType extends LocalQuickFixAndIntentionActionOnPsiElement {

    protected PhpReplaceNullableNotationWithNullAsPartOfUnionType(PsiElement quest) {
      super(quest);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      // The notation's parent must be a PhpTypeDeclarationImpl; for any other parent the cast
      // yields null and nothing changes.
      PhpTypeDeclarationImpl typeDeclaration = ObjectUtils.tryCast(startElement.getParent(), PhpTypeDeclarationImpl.class);
      // A non-null findNullReference means the declaration already names null, so adding it again
      // is skipped.
      if (typeDeclaration != null && typeDeclaration.findNullReference() == null) {
        replaceNullableNotationWithNullReference(typeDeclaration, startElement);
      }
    }

    public static void replaceNullableNotationWithNullReference(@NotNull PhpTypeDeclarationImpl typeDeclaration,
                                                                @NotNull PsiElement nullableNotation) {
      // Null is added to the declaration first and the notation element is deleted after; callers
      // must pass the notation's own declaration, as invoke does through getParent.
      typeDeclaration.addTypeReference("null");
      nullableNotation.delete();
    }

    @IntentionName
    @NotNull
    @Override
    public String getText() {
      return PhpBundle.message("intention.name.replace.nullable.notation.with.null.as.part.union.type");
    }

    @IntentionFamilyName
    @NotNull
    @Override
    public String getFamilyName() {
      return PhpBundle.message("intention.name.replace.nullable.notation.with.null.as.part.union.type");
    }
  }

  /**
   * Quick fix holding two duplicated class references of one union type as start and end element,
   * and removing exactly one of them.
   */
  static final class PhpRemoveUnionTypeReference extends LocalQuickFixAndIntentionActionOnPsiElement {
    @Override
    public boolean startInWriteAction() {
      return false;
    }

    private PhpRemoveUnionTypeReference(ClassReference reference, ClassReference duplicatedReference) {
      super(reference, duplicatedReference);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      // Without an editor no chooser can be shown, and when both texts match either choice gives
      // the same result, so the start element is removed at once.
      if (editor == null || startElement.textMatches(endElement)) {
        WriteAction.run(() -> removeClassReference(startElement));
      }
      else {
        // the references differ in text, so let the user pick the one to remove
        ScopeHighlighter highlighter = new ScopeHighlighter(editor);
        // The popup lists both references; choosing one removes it as an undoable command named
        // after its text, and moving the selection highlights that candidate in the editor.
        JBPopupFactory.getInstance().createPopupChooserBuilder(Arrays.asList(startElement, endElement))
          .setMovable(false)
          .setRequestFocus(true)
          .setResizable(false)
          .setRenderer(SimpleListCellRenderer.create("", o -> PhpBundle.message("php.remove.doc.tag.quick.fix.family.name", o.getText())))
          .setItemChosenCallback(o -> CommandProcessor.getInstance()
            .executeCommand(project, () -> WriteAction.run(() -> removeClassReference(o)), o.getText(), null))
          .setItemSelectedCallback(o -> {
            // The selection callback may receive null; the current highlight is then left as it
            // is.
            if (o == null) return;
            // The old highlight is dropped first so only the currently selected reference stays
            // highlighted.
            highlighter.dropHighlight();
            highlighter.highlight(o, Collections.singletonList(o));
          })
          .setTitle(PhpBundle.message("popup.title.select.reference.to.remove"))
          .addListener(new JBPopupListener() {
            @Override
            public void onClosed(@NotNull LightweightWindowEvent event) {
              // Clears any remaining highlight whether the popup closed through a choice or a
              // cancel.
              highlighter.dropHighlight();
            }
          })
          .createPopup()
          .showInBestPositionFor(editor);
      }
    }

    /**
     * Must run inside a write action; both callers in invoke wrap it in WriteAction.run.
     */
    public static void removeClassReference(PsiElement startElement) {
      // If the containing file cannot be made writable nothing is removed; opBIT_OR passed below
      // is the union separator token.
      if (ReadonlyStatusHandler.ensureFilesWritable(startElement.getProject(), startElement.getContainingFile().getVirtualFile())) {
        PhpCodeEditUtil.removeStatementWithDelivery(startElement, PhpTokenTypes.opBIT_OR);
      }
    }

    @IntentionName
    @NotNull
    @Override
    public String getText() {
      return PhpBundle.message("intention.name.remove.duplicated.type");
    }

    @IntentionFamilyName
    @NotNull
    @Override
    public String getFamilyName() {
      return PhpBundle.message("intention.name.remove.duplicated.type");
    }
  }

  /**
   * Stateless intention shared through INSTANCE; it works on the class reference under the caret.
   */
  protected static class PhpRemoveBracketsFix implements IntentionAction {
    final static IntentionAction INSTANCE = new PhpRemoveBracketsFix();

    @IntentionName
    @NotNull
    @Override
    public String getText() {
      return PhpBundle.message("intention.name.remove.brackets");
    }

    @NotNull
    @IntentionFamilyName
    @Override
    public String getFamilyName() {
      return getText();
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      // Offered unconditionally; invoke itself returns without change when the caret has no type
      // declaration or no matching class reference.
      return true;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
      // Precondition: editor is non-null, since the caret offset is read from it without a check.
      var offset = editor.getCaretModel().getOffset();
      var typeDeclaration = getTypeDeclarationAt(file, offset);
      if (typeDeclaration == null) return;
      // ContainerUtil.find returns the first class reference whose range up to its last bracket
      // contains the caret, or null.
      var classReference = ContainerUtil.find(typeDeclaration.getClassReferences(),
                                              reference -> getRangeUntilLastBracket(reference).containsOffset(offset));
      if (classReference == null) return;
      removeBrackets(classReference);
    }

    /**
     * Walks up from the leaf at offset to the nearest PhpTypeDeclarationOwner and returns its
     * declaration, or null when no owner encloses the leaf.
     */
    @Nullable
    public static PhpTypeDeclaration getTypeDeclarationAt(PsiFile file, int offset) {
      PsiElement element = file.findElementAt(offset);
      PhpTypeDeclarationOwner<?> owner = PhpPsiUtil.getParentByCondition(element, PhpTypeDeclarationOwner.class::isInstance);
      return owner != null ? owner.getTypeDeclaration() : null;
    }

    @Override
    public boolean startInWriteAction() {
      return true;
    }
  }

  /**
   * Rewrites a whole type declaration: each class reference with a positive plural dimension loses
   * its brackets, and its resolved type is swapped for the pluralised form.
   */
  private static class PhpUpdateTypeFix implements IntentionAction {
    final static IntentionAction INSTANCE = new PhpUpdateTypeFix();

    @IntentionName
    @NotNull
    @Override
    public String getText() {
      return PhpBundle.message("intention.name.replace.brackets.with.types");
    }

    @NotNull
    @IntentionFamilyName
    @Override
    public String getFamilyName() {
      return getText();
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      return true;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
      PhpTypeDeclaration td = PhpRemoveBracketsFix.getTypeDeclarationAt(file, editor.getCaretModel().getOffset());
      // Relies on being run with the caret inside a type declaration; with assertions off a null
      // here fails at getClassReferences instead.
      assert td != null;
      // Keyed by resolved singular type; two references resolving to the same type keep only the
      // later dimension.
      TObjectIntHashMap<PhpType> plurifiedTypes = new TObjectIntHashMap<>();
      for (var cref : td.getClassReferences()) {
        int dimension = getPluralDimension(cref);
        if (dimension > 0) {
          // Brackets are removed before resolveLocalType, so the type resolved next comes from the
          // reference without them.
          removeBrackets(cref);
          PhpType singular = cref.resolveLocalType().global(project);
          plurifiedTypes.put(singular, dimension);
        }
      }
      // A one-element array lets the lambda below reassign the accumulated type, since captured
      // locals must be effectively final; it starts as a fresh PhpType holding the declaration's
      // global type.
      PhpType[] result = new PhpType[]{new PhpType().add(td.getType().global(project))};
      // swap each singular type for its pluralised form
      plurifiedTypes.forEachEntry((t, d) -> {
        // For an entry (Foo, 2), Foo is filtered out of the accumulated type and Foo.pluralise(2)
        // is added in its place.
        result[0] = result[0].filter(t).add(t.pluralise(d));
        // Returning true lets the Trove iteration continue over all entries.
        return true;
      });
      // Writes the computed type back into the declaration, after all bracket removals above.
      td.update(result[0]);
    }

    @Override
    public boolean startInWriteAction() {
      return true;
    }
  }

  /**
   * Replaces a coalescing token directly after a member reference's class reference with the
   * element from createQuest.
   */
  private static class PhpReplaceWithQuestionQuickFix implements IntentionAction {
    @IntentionName
    @NotNull
    @Override
    public String getText() {
      return PhpBundle.message("replace.with.quest");
    }

    @NotNull
    @IntentionFamilyName
    @Override
    public String getFamilyName() {
      return getText();
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      return true;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
      PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
      MemberReference parent = (MemberReference)PhpPsiUtil.getParentByCondition(element, false, MemberReference.class::isInstance);
      // When no MemberReference encloses the caret leaf, classReference is null and is still
      // handed to the sibling lookup.
      PhpExpression classReference = parent != null ? parent.getClassReference() : null;
      PsiElement nextSibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(classReference, true);
      // Nothing changes unless the next non-whitespace sibling is the opCOALESCE token.
      if (PhpPsiUtil.isOfType(nextSibling, PhpTokenTypes.opCOALESCE)) {
        nextSibling.replace(PhpPsiElementFactory.createQuest(project));
      }
    }

    @Override
    public boolean startInWriteAction() {
      return true;
    }

    /**
     * Array form of the single shared instance, holding one fix.
     */
    final static IntentionAction[] INSTANCE = new IntentionAction[]{new PhpReplaceWithQuestionQuickFix()};
  }
}
