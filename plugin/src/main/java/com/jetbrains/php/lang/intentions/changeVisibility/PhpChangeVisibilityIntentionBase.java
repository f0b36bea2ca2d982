/*
 * Changes the visibility of the PHP class member at the caret to the access level that a subclass
 * returns from getTargetAccess. Methods are rewritten through the change-signature processor,
 * optionally after a popup that offers the deepest super method instead. Promoted constructor
 * properties get their visibility token swapped. Fields and constants declared together in one
 * list can change alone, by being split into a new declaration, or as a whole list. When the
 * current access isWeakerThan the target, references and super fields are searched under a
 * progress bar, and a conflicts dialog decides whether the edit goes ahead.
 */
package com.jetbrains.php.lang.intentions.changeVisibility;

import com.intellij.codeInsight.intention.BaseElementAtCaretIntentionAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.markup.HighlighterLayer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.ConflictsDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeFieldTypeToMatchSuperQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureHandler;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureProcessor;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageSearcher;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodDescriptor;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public abstract class PhpChangeVisibilityIntentionBase extends BaseElementAtCaretIntentionAction {
  /**
   * Popup labels double as branch keys: the chosen string is compared with these constants to pick
   * a code path, so a label and its comparison must stay identical.
   */
  private static final String ALL_FIELDS_IN_LIST = "All fields";
  private static final String CURRENT_METHOD_TEXT = "Current Method only";
  /**
   * Read only in unit-test mode, where the field popup is skipped: true applies the change to the
   * whole declaration list, false to the selected field alone.
   */
  private static boolean ourChangeAllFields = false;

  @TestOnly
  public static void setChangeAllFields(boolean value) {
    ourChangeAllFields = value;
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    PhpClassMember targetElement = getTargetElement(element);
    if (targetElement == null) return;
    if (targetElement instanceof Method) {
      changeAccess(project, editor, (Method)targetElement);
    }
    else if (targetElement instanceof PhpPromotedFieldParameterImpl) {
      changeAccess(project, (PhpPromotedFieldParameterImpl)targetElement);
    }
    else if (targetElement instanceof Field) {
      // A field shares its modifiers with every other field in its declaration list, so when the
      // list holds more than one field the user is asked what to change.
      PhpClassFieldsList fieldsList = PhpPsiUtil.getParentOfClass(targetElement, PhpClassFieldsList.class);
      if (fieldsList == null) return;
      Collection<Field> allFieldsInList = fieldsList.getFields();
      if (allFieldsInList.size() > 1) {
        changeAccessViaPopup(editor, (Field)targetElement, fieldsList, allFieldsInList);
      }
      else {
        changeAccess((Field)targetElement);
      }
    }
  }

  public void changeAccess(@NotNull Project project, @NotNull PhpPromotedFieldParameterImpl promotedProperty) {
    // The edit is wrapped in a runnable so that it can be handed to the conflicts dialog as well
    // as run directly below.
    Runnable callback = () -> {
      PsiElement oldModifier = PhpPsiUtil.getChildOfType(promotedProperty, PhpTokenTypes.tsVISIBILITY_MODIFIERS);
      if (oldModifier == null ||
          !PhpQuickFixBase.ensureFileWritableInQuickFix(project, oldModifier.getContainingFile().getVirtualFile())) return;
      WriteCommandAction.runWriteCommandAction(project, getFamilyName(), null, () -> {
        PsiElement newModifier = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.tsVISIBILITY_MODIFIERS,
                                                                     String.format("function a(%s $a){}", getTargetAccess()));
        oldModifier.replace(newModifier);
      });
    };
    // checkConflicts returns true when the search was cancelled or the dialog was declined; only a
    // false result lets the edit run here.
    if(!checkConflicts(project, promotedProperty.getPromotedFieldAccess(), Collections.singleton(promotedProperty), callback)) {
      callback.run();
    }
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    // Runs on the preview copy of the file, re-resolving the member from the caret offset instead
    // of using the element passed to invoke.
    PsiElement targetElement = getTargetElement(file.findElementAt(editor.getCaretModel().getOffset()));
    // Plain fields keep their modifier list on the enclosing fields list, while promoted
    // parameters and methods hold their own.
    if (targetElement instanceof Field && !(targetElement instanceof PhpPromotedFieldParameterImpl)) {
      targetElement = targetElement.getParent();
    }
    PsiElement modifierList = PhpPsiUtil.getChildByCondition(targetElement, PhpModifierList.class::isInstance);
    if (modifierList != null) targetElement = modifierList;
    PsiElement modifier = PhpPsiUtil.getChildOfType(targetElement, PhpTokenTypes.tsVISIBILITY_MODIFIERS);
    if (modifier==null) return IntentionPreviewInfo.EMPTY;
    // This preview always replaces a single visibility token in place; it does not show the split
    // into a separate declaration that the real action performs for one field out of several.
    modifier.replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.tsVISIBILITY_MODIFIERS,
                                                         "class a {" + getTargetAccess().toString() + " $a}"));
    return IntentionPreviewInfo.DIFF;
  }

  public void changeAccess(@NotNull Field element) {
    PhpClassFieldsList fieldsList = PhpPsiUtil.getParentOfClass(element, PhpClassFieldsList.class);
    if (fieldsList==null) return;
    Collection<Field> allFieldsInList = fieldsList.getFields();
    changeAccess(element, fieldsList, allFieldsInList);
  }

  public void changeAccess(@NotNull Project project, @NotNull Editor editor, @NotNull Method currentMethod) {
    // The constructor flag is passed so that constructors are looked up along the hierarchy like
    // the usage searcher expects for them.
    Method superMethod = PhpChangeSignatureUsageSearcher.findDeepestSuperMethod(currentMethod,
                                                                                currentMethod.getMethodType(false) == Method.MethodType.CONSTRUCTOR);
    // The private isAvailable rejects null, members of interfaces and members already at the
    // target access, so the popup appears only when a super method exists that could usefully
    // change too.
    if (isAvailable(superMethod)) {
      // Falls back to the file name when the super method has no containing class.
      String superClassOrFileName =
        superMethod.getContainingClass() != null ? superMethod.getContainingClass().getName() : superMethod.getContainingFile().getName();
      JBPopupFactory.getInstance()
                    .createPopupChooserBuilder(
                      Arrays.asList(CURRENT_METHOD_TEXT, "Method in parent " + superClassOrFileName + " and its descendants"))
                    .setTitle(PhpBundle.message("target"))
                    .setMovable(true)
                    .setResizable(false)
                    .setRequestFocus(true)
                    .setItemChosenCallback(
                      (selected) -> doChangeAccess(project, editor, StringUtil.equals(CURRENT_METHOD_TEXT, selected) ? currentMethod : superMethod))
                    .createPopup()
                    .showInBestPositionFor(editor);
    }
    else {
      doChangeAccess(project, editor, currentMethod);
    }
  }

  public void doChangeAccess(@NotNull Project project, @Nullable Editor editor, @NotNull Method method) {
    // A non-empty status string means the processor cannot handle this method; it is shown as a
    // hint and nothing is changed.
    String refactoringError = PhpChangeSignatureHandler.refactorStatus(project, method);
    if (StringUtil.isNotEmpty(refactoringError)) {
      CommonRefactoringUtil.showErrorHint(project, editor, refactoringError, getFamilyName(), null);
      return;
    }
    // Runs a full change-signature refactoring in which name, return type text and parameters are
    // passed through unchanged, so the only difference is the visibility string.
    new PhpChangeSignatureProcessor(project,
                                    new PhpMethodDescriptor(method),
                                    getTargetAccess().toString(),
                                    method.getName(),
                                    getReturnType(method),
                                    getParametersInfo(method),
                                    Collections.emptySet(),
                                    false,
                                    false).run();
  }

  /**
   * Each parameter keeps its original index, so the processor sees no reordering, additions or
   * removals.
   */
  private static PhpParameterInfo @NotNull [] getParametersInfo(@NotNull Method method) {
    Parameter[] parameters = method.getParameters();
    PhpParameterInfo[] result = new PhpParameterInfo[parameters.length];
    for (int i = 0; i < parameters.length; i++) {
      result[i] = new PhpParameterInfo(i, parameters[i]);
    }
    return result;
  }

  private void changeAccessViaPopup(@NotNull Editor editor, @NotNull Field selectedField, @NotNull PhpPsiElement fieldsList,
                                    @NotNull Collection<Field> allFieldsInList) {
    // Test mode bypasses the popup and takes the choice from ourChangeAllFields.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      changeAccess(!ourChangeAllFields ? selectedField : null, fieldsList, allFieldsInList);
      return;
    }

    // Shared by the selection callback, which adds highlighters, and the close listener, which
    // disposes them.
    List<RangeHighlighter> highlighters = new SmartList<>();

    JBPopupFactory.getInstance()
      .createPopupChooserBuilder(Arrays.asList("Only '" + selectedField.getName() + "'", ALL_FIELDS_IN_LIST))
      .setItemSelectedCallback((selected) -> handleHighlighting(selected, editor, selectedField, fieldsList, highlighters))
      .setTitle(PhpBundle.message("expressions"))
      .setMovable(true)
      .setResizable(false)
      .setRequestFocus(true)
      .setItemChosenCallback((selected) ->
                               changeAccess(!StringUtil.equals(ALL_FIELDS_IN_LIST, selected) ? selectedField : null, fieldsList,
                                            allFieldsInList))
      .addListener(new JBPopupListener() {
        @Override
        public void onClosed(@NotNull LightweightWindowEvent event) {
          // Runs on every close, whether an item was chosen or the popup was cancelled, so no
          // highlight is left in the editor.
          dropHighlighters(highlighters);
        }
      })
      .createPopup()
      .showInBestPositionFor(editor);
  }

  private static void handleHighlighting(String selected,
                                         Editor editor,
                                         PhpClassMember targetElement,
                                         PhpPsiElement classFieldsList,
                                         List<RangeHighlighter> highlighters) {
    // The selection callback can report null when no item is selected; the current highlight is
    // then kept.
    if (selected == null) return;
    // Keeps at most one highlighter alive by disposing the previous one before adding the next.
    dropHighlighters(highlighters);
    if (StringUtil.equals(ALL_FIELDS_IN_LIST, selected)) {
      highlighters.add(addRangeHighlighter(editor, classFieldsList));
    }
    else {
      highlighters.add(addRangeHighlighter(editor, targetElement));
    }
  }

  public static void dropHighlighters(@NotNull List<RangeHighlighter> highlighters) {
    highlighters.forEach(RangeMarker::dispose);
    highlighters.clear();
  }

  @NotNull
  public static RangeHighlighter addRangeHighlighter(Editor editor, PsiElement element) {
    TextRange range = element.getTextRange();
    // Placed one layer below the selection layer so an active editor selection stays visible over
    // the search-result colouring.
    return editor.getMarkupModel().addRangeHighlighter(EditorColors.SEARCH_RESULT_ATTRIBUTES,
                                                       range.getStartOffset(),
                                                       range.getEndOffset(),
                                                       HighlighterLayer.SELECTION - 1,
                                                       HighlighterTargetArea.EXACT_RANGE);
  }

  private void changeFieldListAccess(@NotNull PhpPsiElement fieldsList, @NotNull PhpModifier modifier) {
    // Constant declarations are handled separately because they may have no modifier list at all.
    if (PhpPsiUtil.isOfType(fieldsList, PhpElementTypes.CLASS_CONSTANTS)) {
      changeConstantListAccess(fieldsList, modifier);
      return;
    }
    PsiElement oldModifierList = PhpPsiUtil.getChildOfType(fieldsList, PhpElementTypes.MODIFIER_LIST);
    // When the list has no modifier list element, nothing is changed.
    if (oldModifierList instanceof PhpModifierList) {
      PhpModifierList newModifierList =
        PhpPsiElementFactory.createModifierList(fieldsList.getProject(),
                                                PhpModifier.instance(getTargetAccess(), modifier.getAbstractness(), modifier.getState()));
      // The PhpModifier carries no readonly flag, so the keyword is appended to the new list when
      // the old one had it.
      if (((PhpModifierList)oldModifierList).hasReadonly()) {
        newModifierList.add(
          PhpPsiElementFactory.createFromText(fieldsList.getProject(), PhpTokenTypes.IDENTIFIER, "readonly"));
      }
      // On the preview copy the replacement is made directly, without a write command or a
      // writability check.
      if (IntentionPreviewUtils.isPreviewElement(oldModifierList.getContainingFile())) {
        oldModifierList.replace(newModifierList);
      }
      else {
        if (!PhpQuickFixBase.ensureFileWritableInQuickFix(oldModifierList.getProject(), oldModifierList.getContainingFile().getVirtualFile())) return;
        WriteCommandAction.runWriteCommandAction(fieldsList.getProject(), getFamilyName(), null, () -> {
          oldModifierList.replace(newModifierList);
        });
      }
    }
  }

  private void changeConstantListAccess(@NotNull PhpPsiElement constantsList, @NotNull PhpModifier modifier) {
    // The state is forced to DYNAMIC, so the generated modifier list never adds static to
    // constants.
    Project project = constantsList.getProject();
    PhpModifierList newModifierList =
      PhpPsiElementFactory.createModifierList(project,
                                              PhpModifier.instance(getTargetAccess(), modifier.getAbstractness(), PhpModifier.State.DYNAMIC));
    PsiElement oldModifierList = PhpPsiUtil.getChildOfType(constantsList, PhpElementTypes.MODIFIER_LIST);
    PsiElement kwConst = PhpPsiUtil.getChildOfType(constantsList, PhpTokenTypes.kwCONST);
    if (!PhpQuickFixBase.ensureFileWritableInQuickFix(project, constantsList.getContainingFile().getVirtualFile())) return;
    WriteCommandAction.runWriteCommandAction(project, getFamilyName(), null, () -> {
      // An existing modifier list is replaced; with none, a new one is inserted before the const
      // keyword, and if neither is found nothing happens.
      if (oldModifierList != null) {
        oldModifierList.replace(newModifierList);
      }
      else if (kwConst != null) {
        constantsList.addBefore(newModifierList, kwConst);
      }
    });
  }

  private void changeAccess(@Nullable Field field, @NotNull PhpPsiElement fieldsList, @NotNull Collection<Field> allFieldsInList) {
    // Assumes a non-empty list and throws on an empty one; the first field's modifier stands for
    // the whole list.
    PhpModifier modifier = Objects.requireNonNull(ContainerUtil.getFirstItem(allFieldsInList)).getModifier();
    // A field is split out only when one was chosen and the list holds others, e.g. choosing $a in
    // public $a, $b; in every other case the shared modifier list of the declaration is rewritten.
    Runnable callback = (field != null && allFieldsInList.size() > 1) ?
                        () -> changeModifierAccess(field, fieldsList) :
                        () -> changeFieldListAccess(fieldsList, modifier);

    Project project = fieldsList.getProject();
    // Only the fields actually changing are searched for conflicts: the chosen one, or every field
    // in the list.
    if(checkConflicts(project, modifier.getAccess(), field != null ? Collections.singleton(field) : allFieldsInList, callback)) return;
    callback.run();
  }

  private boolean checkConflicts(Project project, PhpModifier.Access access, Collection<Field> affectedFields,
                                 Runnable changeCurrentFieldAccessCallback) {
    // The costly reference search runs only when the current access isWeakerThan the target;
    // otherwise the edit proceeds without checks.
    if (access.isWeakerThan(getTargetAccess())) {
      MultiMap<PsiElement, String> conflicts = findConflicts(project, affectedFields);
      if (checkConflicts(project, conflicts, changeCurrentFieldAccessCallback)) return true;
    }
    return false;
  }

  private static boolean checkConflicts(@NotNull Project project, MultiMap<PsiElement, String> conflicts, Runnable changeCurrentFieldAccessCallback) {
    // A null map means the progress task was cancelled, which is treated like a declined dialog.
    if (conflicts == null) return true;
    if (!conflicts.isEmpty()) {
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        // Tests get an exception instead of a modal dialog they could not answer.
        throw new CommonRefactoringUtil.RefactoringErrorHintException("");
      }
      ConflictsDialog conflictsDialog = new ConflictsDialog(project, conflicts, changeCurrentFieldAccessCallback);
      if (!conflictsDialog.showAndGet()) {
        return true;
      }
    }
    return false;
  }

  private void changeModifierAccess(@NotNull Field field, @NotNull PhpPsiElement fieldsList) {
    // The replacement declaration is built before the write action, keeping the field name and the
    // text of its default value.
    PhpPsiElement newField = copyFieldAndChangeAccess(field, field.getName(), getDefaultValueText(field));
    if (!PhpQuickFixBase.ensureFileWritableInQuickFix(field.getProject(), fieldsList.getContainingFile().getVirtualFile())) return;
    WriteCommandAction.runWriteCommandAction(field.getProject(), getFamilyName(), null, () -> {
      // Removes the field together with its separating comma, then adds the new single-field
      // declaration right after the original list.
      PhpCodeEditUtil.removeStatementWithDelivery(field, PhpTokenTypes.opCOMMA);
      fieldsList.getParent().addAfter(newField, fieldsList);
    });
  }

  @Nullable
  public static String getDefaultValueText(@NotNull final Field field) {
    // A default value is read only when the field syntactically contains an assignment, so a field
    // without one yields null.
    PsiElement defaultValue = hasDefaultValue(field) ? field.getDefaultValue() : null;
    return defaultValue != null ? defaultValue.getText() : null;
  }

  private static boolean hasDefaultValue(@NotNull final Field field) {
    // For $a = 5 the last child is 5 and its previous non-whitespace sibling is the = token, which
    // makes this true.
    return PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(field.getLastChild(), true), PhpTokenTypes.opASGN);
  }

  @NotNull
  private PhpPsiElement copyFieldAndChangeAccess(Field field, String fieldName, @Nullable String defaultValueText) {
    PhpModifier targetModifier = PhpModifier.instance(getTargetAccess(), field.getModifier().getAbstractness(), field.getModifier().getState());
    // Constants get DYNAMIC state and an empty string when no value text exists; fields keep their
    // readonly flag and declared type text.
    return field.isConstant()
           ? PhpPsiElementFactory.createClassConstant(field.getProject(), targetModifier.copy(PhpModifier.State.DYNAMIC), fieldName,
                                                      StringUtil.notNullize(defaultValueText))
           : PhpPsiElementFactory
             .createClassField(field.getProject(), targetModifier, field.isReadonly(), fieldName, defaultValueText,
                               PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(field.getProject(), field.getDeclaredType(),
                                                                                            field));
  }

  @Nullable
  private MultiMap<PsiElement, String> findConflicts(Project project, Collection<Field> accessChangeCandidates) {
    MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    // Runs the search synchronously under a cancellable modal progress, inside a read action; a
    // false result means the user cancelled.
    boolean completed = ProgressManager.getInstance()
      .runProcessWithProgressSynchronously(
        () -> ReadAction.run(
          () -> {
            for (Field field : accessChangeCandidates) {
              PhpClass containingClass = field.getContainingClass();
              // Fields outside any class cannot be checked for access and are skipped.
              if (containingClass == null) continue;
              collectConflictsFromSuperMembers(conflicts, field);
              collectConflictsFromReferences(conflicts, field, containingClass);
            }
          }
        ), RefactoringBundle.message("detecting.possible.conflicts"), true, project);
    return completed ? conflicts : null;
  }

  private void collectConflictsFromReferences(MultiMap<PsiElement, String> conflicts, Field field,
                                              PhpClass containingClass) {
    // Visits every reference in the field's use scope; returning true keeps the search going.
    ReferencesSearch.search(field, field.getUseScope()).forEach(reference -> {
      if (reference instanceof MemberReference) {
        // Finds the classes in scope at the reference site, then the strictest access that still
        // reaches the field from there; if that isWeakerThan the target, the reference becomes a
        // conflict.
        Collection<PhpClass> current = PhpAnnotatorVisitor.resolveCurrentScope((com.jetbrains.php.lang.psi.elements.PhpReference)reference, getTargetAccess());
        PhpModifier.Access refAccess = PhpAnnotatorVisitor.getStrictestAccessibleInContextReferenceAccess(
          (MemberReference)reference, containingClass, current);
        if (refAccess.isWeakerThan(getTargetAccess())) {
          putConflict(conflicts, field, reference.getElement(), ContainerUtil.getFirstItem(current));
        }
      }
      return true;
    });
  }

  private void collectConflictsFromSuperMembers(MultiMap<PsiElement, String> conflicts, Field field) {
    // Walks the field's super fields and records only the first one whose access isWeakerThan the
    // target, returning false to stop the walk there.
    PhpClassHierarchyUtils.processSuperFields(field, (superField, subClass, superClass) -> {
      if (superField.getModifier().getAccess().isWeakerThan(getTargetAccess())) {
        putConflict(conflicts, field, superField, superClass);
        return false;
      }
      return true;
    });
  }

  private void putConflict(MultiMap<PsiElement, String> conflicts, Field field, PsiElement usage, @Nullable PhpClass current) {
    // The message names the field, the target access and the class in scope, or the file name when
    // there is no class.
    String currentName = current != null ? current.getName() : usage.getContainingFile().getName();
    String errorMessage = PhpBundle.message("change.signature.visibility.not.accessible", RefactoringUIUtil.getDescription(field, true),
                                            getTargetAccess(), currentName);
    conflicts.putValue(usage, errorMessage);
  }

  @Nullable
  private static String getReturnType(@NotNull Function function) {
    // Uses the declared return type text, or null when the function declares none.
    PsiElement doc = function.getTypeDeclaration();
    return doc != null ? doc.getText() : null;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    PhpClassMember targetElement = getTargetElement(element);
    return isAvailable(targetElement);
  }

  @Contract("null->false")
  private boolean isAvailable(@Nullable PhpClassMember targetElement) {
    PhpClass cls = targetElement != null ? targetElement.getContainingClass() : null;
    // Members outside a class and members of interfaces never offer this intention.
    if (cls == null || cls.isInterface()) return false;
    // Constants are excluded when the project's language level lacks class constant visibility.
    if (!PhpLanguageFeature.CLASS_CONSTANT_VISIBILITY.isSupported(targetElement.getProject())
        && targetElement instanceof Field && ((Field)targetElement).isConstant()) return false;
    PhpModifier.Access access = getAccess(targetElement);
    // A null access, meaning no explicit visibility keyword was found, never equals the target, so
    // such members are always offered the change.
    return access != getTargetAccess();
  }

  @Nullable
  private static PhpModifier.Access getAccess(PhpClassMember targetElement) {
    // Methods hold their own modifier list, whereas fields find it on their parent declaration.
    PsiElement parent = targetElement instanceof Method ? targetElement : targetElement.getParent();
    PhpModifierList modifierList = (PhpModifierList)PhpPsiUtil.getChildByCondition(parent, PhpModifierList.INSTANCEOF);
    if (modifierList == null) return null;
    PsiElement accessModifier = PhpPsiUtil.getChildOfType(modifierList, PhpTokenTypes.tsVISIBILITY_MODIFIERS);
    if (accessModifier == null) return null;
    // Access is read from the member's modifier only after confirming an explicit keyword exists.
    return targetElement.getModifier().getAccess();
  }

  @Nullable
  private static PhpClassMember getTargetElement(@Nullable PsiElement element) {
    if (element == null) return null;
    // The caret element is usually a name or keyword token, so its parent, or the parent of a
    // modifier list, is the member.
    PsiElement field = element.getParent();
    if (field instanceof PhpModifierList) field = field.getParent();
    // Members declared only in PHPDoc tags have no real modifiers to change.
    if (field instanceof PhpDocMethod || field instanceof PhpDocProperty) return null;
    // With the caret on list-level syntax, a member is resolved only when the list declares
    // exactly one field; otherwise the result is null.
    if (field instanceof PhpClassFieldsList) return ContainerUtil.getOnlyItem(((PhpClassFieldsList)field).getFields());
    return (field instanceof Method || field instanceof Field) ? ObjectUtils.tryCast(field, PhpClassMember.class) : null;
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull  String getFamilyName() {
    return PhpBundle.message("make.01", getTargetAccess().toString());
  }

  @Override
  public @NotNull String getText() {
    return getFamilyName();
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }

  /**
   * Supplies the visibility every path of this intention moves the member to, and also the text of
   * its family name.
   */
  @NotNull
  @NlsSafe
  protected abstract PhpModifier.Access getTargetAccess();
}
