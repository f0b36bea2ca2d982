/*
 * Supplies the in-place "introduce field" refactoring with default settings and finds the field it
 * created. The constructor gathers the names of fields already declared in the context's scope and
 * asks the name suggestion provider for candidates, keeping them in order. getSettings builds a
 * settings object from the PHP code style, whether the context is static and the first suggestion.
 * performInplaceIntroduce resolves the new Field and hands it, with every suggestion, to
 * PhpInplaceFieldIntroducer. The static helpers work from the editor caret, so they read the
 * document as it stands when they are called.
 */
package com.jetbrains.php.refactoring.introduce.inplace;

import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.TokenType;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.introduceField.PhpIntroduceFieldHandler;
import com.jetbrains.php.refactoring.introduce.introduceField.PhpIntroduceFieldNameSuggestionProvider;
import com.jetbrains.php.refactoring.introduce.introduceField.PhpIntroduceFieldSettings;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFieldInplaceIntroduceFacade implements PhpInplaceIntroduceFacade<PhpIntroduceFieldSettings> {
  private final PhpIntroduceContext myContext;
  /**
   * Keeps the provider's order: the first name is the default in getSettings, and the whole set is
   * offered during the in-place rename.
   */
  private final LinkedHashSet<String> mySuggestedNames;

  public PhpFieldInplaceIntroduceFacade(PhpIntroduceContext context) {
    myContext = context;
    PhpPsiElement scope = ObjectUtils.tryCast(context.getScope(), PhpPsiElement.class);
    // Existing field names are passed to the provider as names to avoid; when the scope is not a
    // PhpPsiElement, an empty set is used.
    Set<String> existingNames = scope != null ? ContainerUtil.map2Set(FieldImpl.collectFieldDeclarations(scope), field -> field.getName()) : Collections.emptySet();
    mySuggestedNames = ContainerUtil.newLinkedHashSet(new PhpIntroduceFieldNameSuggestionProvider(context, existingNames).getSuggestedNames());
  }

  @NotNull
  @Override
  public PhpIntroduceFieldSettings getSettings(boolean replaceAllOccurrences) {
    PhpCodeStyleSettings phpCodeStyleSettings = CodeStyle.getCustomSettings(myContext.getFile(), PhpCodeStyleSettings.class);
    // Null when the provider suggests nothing, in which case getName falls back to "t".
    String defaultVariableName = ContainerUtil.getFirstItem(mySuggestedNames);
    // Computed once, when the settings are created, so isStatic reflects the context at that
    // moment.
    boolean anyItemIsStatic = PhpIntroduceFieldHandler.isStaticContext(myContext.getContext());
    return new PhpIntroduceFieldSettings() {
      @Override
      public PhpModifier.Access getAccess() {
        return phpCodeStyleSettings.FIELDS_DEFAULT_VISIBILITY;
      }

      @Override
      public InitPlace getInitPlace() {
        // Unlike the other values, this is recomputed on every call. The place last chosen in this
        // project is reused only if this context allows it. For example, a stored CONSTRUCTOR
        // gives CURRENT_METHOD when allowInitInConstructor is false.
        InitPlace lastSelectedInitPlace = PhpInplaceFieldIntroducer.getLastSelectedInitPlace(myContext.getProject());
        if (isSuitableInitPlace(lastSelectedInitPlace)) return lastSelectedInitPlace;
        return InitPlace.CURRENT_METHOD;
      }

      private boolean isSuitableInitPlace(InitPlace lastSelectedInitPlace) {
        // Each of the three places has its own allow check; a stored CURRENT_METHOD or null fails
        // all of them.
        return  lastSelectedInitPlace == InitPlace.FIELD_DECLARATION && PhpInplaceFieldIntroducer.allowInitInFieldDeclaration(myContext) ||
                lastSelectedInitPlace == InitPlace.CONSTRUCTOR && PhpInplaceFieldIntroducer.allowInitInConstructor(myContext) ||
                lastSelectedInitPlace == InitPlace.SET_UP && PhpInplaceFieldIntroducer.allowInitInSetUp(myContext);
      }

      @Override
      public boolean isStatic() {
        return anyItemIsStatic;
      }

      @Override
      public boolean isEmbedVariable() {
        return false;
      }

      @Override
      public String getName() {
        return ObjectUtils.notNull(defaultVariableName, "t");
      }

      @Override
      public boolean isReplaceAllOccurrences() {
        return replaceAllOccurrences;
      }
    };
  }

  @Override
  public void performInplaceIntroduce(@NotNull PsiElement introducedElement, PhpIntroduceFieldSettings settings) {
    // When no Field resolves, no in-place session is started.
    Field field = resolveFieldReferenceAtOffset(myContext, settings, introducedElement);
    if (field != null) {
      new PhpInplaceFieldIntroducer(myContext, settings, field, introducedElement).performInplaceRefactoring(mySuggestedNames);
    }
  }

  @Nullable
  public static Field resolveFieldReferenceAtOffset(@NotNull PhpIntroduceContext context, @NotNull PhpIntroduceFieldSettings settings,
                                                    @Nullable PsiElement introducedElement) {
    // The source element is replaced and the field is initialized at its declaration, so the
    // introduced element is expected to be the Field itself; anything else gives null.
    if (context.isToReplaceSourceElement() && settings.getInitPlace() == PhpIntroduceFieldSettings.InitPlace.FIELD_DECLARATION) {
      return ObjectUtils.tryCast(introducedElement, Field.class);
    }

    PsiElement scope = context.getScope();
    if (scope == null) return null;

    Editor editor = context.getEditor();
    PsiReference fieldReference = PhpRefactoringUtil.getReferenceAtCaret(scope, editor);
    // When no reference is found at the caret, the nearest FieldReference ancestor of the leaf at
    // the caret offset is used instead.
    if (fieldReference == null) {
      PsiFile file = scope.getContainingFile();
      if (file != null) {
        fieldReference = (PsiReference)PhpPsiUtil.getParentByCondition(
          file.findElementAt(editor.getCaretModel().getOffset()),
          e -> e instanceof FieldReference
        );
      }
    }

    // With the caret on $this in $this->name, the reference found is the variable, so its parent,
    // the field access, is taken.
    if (fieldReference instanceof Variable && StringUtil.equals(((Variable)fieldReference).getName(), "this")) {
      fieldReference = ObjectUtils.tryCast(((Variable)fieldReference).getParent(), PsiReference.class);
    }

    // A replaced source element becomes an assignment, and its target overrides any reference
    // found at the caret. For CONSTRUCTOR and SET_UP, the assignment is searched inside
    // introducedElement; for other places, it is searched in the statement just before the caret.
    if (context.isToReplaceSourceElement()) {
      PsiElement parentStatement = settings.getInitPlace() != PhpIntroduceFieldSettings.InitPlace.CONSTRUCTOR &&
                                   settings.getInitPlace() != PhpIntroduceFieldSettings.InitPlace.SET_UP
                                   ? findElementAtOffset(context)
                                   : introducedElement;
      AssignmentExpression assignment = (AssignmentExpression)PhpPsiUtil.getChildByCondition(parentStatement, e -> e instanceof AssignmentExpression);
      if(assignment != null) {
        // Walks up from the assignment's left side to the enclosing FieldReference.
        fieldReference = (PsiReference)PhpPsiUtil.getParentByCondition(assignment.getVariable(), false, e -> e instanceof FieldReference);
      }
    }

    if (fieldReference != null) {
      return ObjectUtils.tryCast(fieldReference.resolve(), Field.class);
    }
    return null;
  }

  /**
   * Returns the leaf at the caret, or the one just before it when nothing is found at the offset,
   * such as at the end of the file. With the caret in the whitespace after "$this->a = 1;", the
   * loop steps back from that whitespace to the statement itself.
   */
  @Nullable
  public static PsiElement findElementAtOffset(PhpIntroduceContext context) {
    int offset = context.getEditor().getCaretModel().getOffset();
    PsiFile psiFile = context.getFile();
    PsiElement element = psiFile.findElementAt(offset);
    if (element == null) {
      element = psiFile.findElementAt(offset - 1);
    }
    // step back over trailing whitespace and semicolons
    while (PhpPsiUtil.isOfType(element, TokenType.WHITE_SPACE, PhpTokenTypes.opSEMICOLON)) {
      element = element.getPrevSibling();
    }

    return element;
  }
}
