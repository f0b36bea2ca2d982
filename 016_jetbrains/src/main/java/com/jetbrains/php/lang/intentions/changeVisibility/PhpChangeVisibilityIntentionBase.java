/*
 * Changes the visibility keyword of a PHP method, promoted constructor property, field or class
 * constant to the access level a subclass supplies through getTargetAccess. The element under the
 * caret is resolved by getTargetElement, isAvailable gates the action, and invoke dispatches on
 * the member kind. Methods go through the change-signature processor, optionally for the deepest
 * super method chosen in a popup. Fields and constants are checked for conflicts first (base
 * members and references that would lose access), then rewritten either as a whole declaration
 * list or by splitting one field out of a multi-field list. Popups, dialogs and progress run
 * inside invoke, so every edit opens its own write command.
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
import com.intellij.psi.PsiReference;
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
   * Popup option text; the chosen option is compared to this string to decide between changing the
   * whole declaration list and only the selected field.
   */
  private static final String ALL_FIELDS_IN_LIST = "All fields";
  /**
   * Popup option text that selects the method under the caret rather than the deepest super
   * method.
   */
  private static final String CURRENT_METHOD_TEXT = "Current Method only";
  /**
   * Replaces the field popup in unit test mode: true changes every field in the list, false only
   * the selected one.
   */
  private static boolean ourChangeAllFields;

  @TestOnly
  public static void setChangeAllFields(boolean changeAllFields) {
    ourChangeAllFields = changeAllFields;
  }

  protected abstract @NlsSafe @NotNull PhpModifier.Access getTargetAccess();

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    PhpClassMember targetElement = getTargetElement(element);
    if (targetElement == null) {
      return;
    }
    if (targetElement instanceof Method) {
      changeAccess(project, editor, (Method)targetElement);
    }
    else if (targetElement instanceof PhpPromotedFieldParameterImpl promotedProperty) {
      changeAccess(project, promotedProperty);
    }
    else if (targetElement instanceof Field) {
      final PhpClassFieldsList fieldsList = PhpPsiUtil.getParentOfClass(targetElement, PhpClassFieldsList.class);
      if (fieldsList == null) return;

      Collection<Field> allFieldsInList = fieldsList.getFields();
      // With two or more fields in one declaration the user chooses whether to split the selected
      // field out or change the whole list.
      if (allFieldsInList.size() > 1) {
        changeAccessViaPopup(editor, (Field)targetElement, fieldsList, allFieldsInList);
      }
      else {
        changeAccess(((Field)targetElement));
      }
    }
  }

  public void changeAccess(@NotNull Project project, @NotNull PhpPromotedFieldParameterImpl promotedProperty) {
    // The edit is wrapped in a callback so that checkConflicts can hand it to the conflicts
    // dialog, or it can be run directly when there is nothing to report.
    final Runnable callback = () -> {
      PsiElement visibility = PhpPsiUtil.getChildOfType(promotedProperty, PhpTokenTypes.tsVISIBILITY_MODIFIERS);
      if (visibility == null) return;
      if (!PhpQuickFixBase.ensureFileWritableInQuickFix(project, visibility.getContainingFile().getVirtualFile())) return;

      WriteCommandAction.runWriteCommandAction(project, getFamilyName(), null, () -> {
        // The replacement keyword is taken from a parsed dummy function whose parameter carries
        // the target access, which yields a token of the right element type.
        visibility.replace(PhpPsiElementFactory
                             .createFromText(project, PhpTokenTypes.tsVISIBILITY_MODIFIERS,
                                             String.format("function a(%s $a){}", getTargetAccess())));
      });
    };
    // checkConflicts returns true when the change must not go ahead here (progress cancelled or
    // conflicts dialog dismissed); otherwise the edit runs at once.
    if (!checkConflicts(project, (promotedProperty).getPromotedFieldAccess(), Collections.singleton(promotedProperty), callback)) {
      callback.run();
    }
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    // Works on the preview copy of the file, so the replacement below needs no write command and
    // leaves the real file untouched.
    PsiElement target = getTargetElement(file.findElementAt(editor.getCaretModel().getOffset()));
    // For an ordinary field the visibility keyword lives on the enclosing declaration list, so the
    // search moves up one level; a promoted property holds its keyword itself.
    if (target instanceof Field && !(target instanceof PhpPromotedFieldParameterImpl)) {
      target = target.getParent();
    }
    PsiElement modifierList = PhpPsiUtil.getChildByCondition(target, PhpModifierList.class::isInstance);
    if (modifierList != null) {
      target = modifierList;
    }
    PsiElement visibilityModifier = PhpPsiUtil.getChildOfType(target, PhpTokenTypes.tsVISIBILITY_MODIFIERS);
    if (visibilityModifier == null) {
      // A member declared without a visibility keyword has nothing to swap, so the preview shows
      // no diff.
      return IntentionPreviewInfo.EMPTY;
    }
    visibilityModifier.replace(PhpPsiElementFactory
                                 .createFromText(project, PhpTokenTypes.tsVISIBILITY_MODIFIERS, "class a {" + getTargetAccess().toString() + " $a}"));
    return IntentionPreviewInfo.DIFF;
  }

  public void changeAccess(@NotNull Field element) {
    final PhpClassFieldsList fieldsList = PhpPsiUtil.getParentOfClass(element, PhpClassFieldsList.class);
    if (fieldsList == null) return;

    // Unlike invoke, this entry point never shows the popup; it passes the field on, so a
    // multi-field list gets that one field split out.
    Collection<Field> allFieldsInList = fieldsList.getFields();
    changeAccess(element, fieldsList, allFieldsInList);
  }

  public void changeAccess(@NotNull Project project, @NotNull Editor editor, @NotNull Method currentMethod) {
    // The constructor flag is passed along so the search for the deepest super method can handle
    // constructors separately from ordinary methods.
    Method superMethod = PhpChangeSignatureUsageSearcher
      .findDeepestSuperMethod(currentMethod, currentMethod.getMethodType(false) == Method.MethodType.CONSTRUCTOR);

    // isAvailable is false for null, for a method in an interface, and for a super method that
    // already has the target access, so the popup appears only when the parent method can really
    // be changed.
    if (isAvailable(superMethod)) {
      String containingName = superMethod.getContainingClass() != null ? superMethod.getContainingClass().getName()
                                                                       : superMethod.getContainingFile().getName();
      JBPopupFactory.getInstance()
        .createPopupChooserBuilder(Arrays.asList(CURRENT_METHOD_TEXT,
                                                 "Method in parent " + containingName + " and its descendants"))
        .setTitle(PhpBundle.message("target"))
        .setMovable(true)
        .setResizable(false)
        .setRequestFocus(true)
        .setItemChosenCallback((option) -> {
          // Any option other than the current-method text selects the super method, whose change
          // then spreads to its descendants through the change-signature processor.
          doChangeAccess(project, editor, StringUtil.equals(CURRENT_METHOD_TEXT, option) ? currentMethod : superMethod);
        }).createPopup().showInBestPositionFor(editor);
    }
    else {
      doChangeAccess(project, editor, currentMethod);
    }
  }

  public void doChangeAccess(@NotNull Project project, @Nullable Editor editor, @NotNull Method method) {
    // A non-empty status means the change-signature refactoring refuses this method; the reason is
    // shown as an error hint and nothing is changed.
    String status = PhpChangeSignatureHandler.refactorStatus(project, method);
    if (StringUtil.isNotEmpty(status)) {
      CommonRefactoringUtil.showErrorHint(project, editor, status, getFamilyName(), null);
      return;
    }
    // Name, return type and parameters are passed unchanged, so the only difference the processor
    // applies is the new visibility.
    new PhpChangeSignatureProcessor(project, new PhpMethodDescriptor(method), getTargetAccess().toString(), method.getName(),
                                    getReturnType(method), getParametersInfo(method), Collections.emptySet(), false, false).run();
  }

  /**
   * Each parameter keeps its own index, so the processor sees no reordering, addition or removal.
   */
  private static PhpParameterInfo @NotNull [] getParametersInfo(@NotNull Method method) {
    Parameter[] parameters = method.getParameters();
    PhpParameterInfo[] infos = new PhpParameterInfo[parameters.length];
    for (int i = 0; i < parameters.length; i++) {
      infos[i] = new PhpParameterInfo(i, parameters[i]);
    }
    return infos;
  }

  private void changeAccessViaPopup(@NotNull Editor editor, @NotNull Field selectedField, @NotNull PhpPsiElement fieldsList,
                                    @NotNull Collection<Field> allFieldsInList) {
    // Tests cannot answer a popup, so the static flag decides; null as the field means change the
    // whole list.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      changeAccess(ourChangeAllFields ? null : selectedField, fieldsList, allFieldsInList);
      return;
    }

    final List<RangeHighlighter> highlighters = new SmartList<>();
    // Moving through the options highlights either the selected field or the whole list before the
    // user commits.
    JBPopupFactory.getInstance()
      .createPopupChooserBuilder(Arrays.asList("Only '" + selectedField.getName() + "'", ALL_FIELDS_IN_LIST))
      .setItemSelectedCallback((option) -> handleHighlighting(option, editor, selectedField, fieldsList, highlighters))
      .setTitle(PhpBundle.message("expressions"))
      .setMovable(true)
      .setResizable(false)
      .setRequestFocus(true)
      .setItemChosenCallback((option) -> changeAccess(!StringUtil.equals(ALL_FIELDS_IN_LIST, option) ? selectedField : null, fieldsList,
                                                      allFieldsInList)).addListener(new JBPopupListener() {
      @Override
      public void onClosed(@NotNull LightweightWindowEvent event) {
        // Highlighters are dropped on any close, whether an option was chosen or the popup was
        // cancelled, so no stale marks stay in the editor.
        dropHighlighters(highlighters);
      }
    })
      .createPopup().showInBestPositionFor(editor);
  }

  private static void handleHighlighting(String option, Editor editor, PhpClassMember targetElement,
                                         PhpPsiElement classFieldsList, List<RangeHighlighter> highlighters) {
    // A null option arrives when nothing is selected; existing highlights are then left as they
    // are.
    if (option == null) return;
    // Only one highlight is shown at a time: the previous one is removed before the new range is
    // added.
    dropHighlighters(highlighters);
    if (StringUtil.equals(ALL_FIELDS_IN_LIST, option)) {
      highlighters.add(addRangeHighlighter(editor, classFieldsList));
    }
    else {
      highlighters.add(addRangeHighlighter(editor, targetElement));
    }
  }

  public static void dropHighlighters(@NotNull List<RangeHighlighter> highlighters) {
    // Disposing removes each mark from the editor, and clearing lets the same list be reused for
    // the next selection.
    highlighters.forEach(RangeMarker::dispose);
    highlighters.clear();
  }

  public static @NotNull RangeHighlighter addRangeHighlighter(Editor editor, PsiElement element) {
    TextRange range = element.getTextRange();
    // Uses the search-result colours over the element's exact text range, for example offsets 10
    // to 25 for a fifteen-character declaration.
    RangeHighlighter highlighter = editor.getMarkupModel().addRangeHighlighter(EditorColors.SEARCH_RESULT_ATTRIBUTES,
                                                                range.getStartOffset(),
                                                                range.getEndOffset(),
                                                                5999,
                                                                HighlighterTargetArea.EXACT_RANGE);
    return highlighter;
  }

  private void changeFieldListAccess(@NotNull PhpPsiElement fieldsList, @NotNull PhpModifier modifier) {
    // Class constant lists are handled separately because their modifier list may be missing and
    // is then inserted before the const keyword.
    if (PhpPsiUtil.isOfType(fieldsList, PhpElementTypes.CLASS_CONSTANTS)) {
      changeConstantListAccess(fieldsList, modifier);
      return;
    }
    final PsiElement modifierList = PhpPsiUtil.getChildOfType(fieldsList, PhpElementTypes.MODIFIER_LIST);
    if (modifierList instanceof PhpModifierList) {
      // The rebuilt list keeps the first field's abstractness and static state and swaps only the
      // access level.
      final PhpModifierList changedModifierList =
        PhpPsiElementFactory.createModifierList(
          fieldsList.getProject(),
          PhpModifier.instance(getTargetAccess(), modifier.getAbstractness(), modifier.getState()));

      // The factory list carries no readonly flag, so the keyword is appended to keep a readonly
      // declaration readonly.
      if (((PhpModifierList)modifierList).hasReadonly()) {
        changedModifierList.add(PhpPsiElementFactory.createFromText(fieldsList.getProject(), PhpTokenTypes.IDENTIFIER, "readonly"));
      }

      // In the intention preview the file is a copy, so it is edited directly without a
      // writability check or write command.
      if (IntentionPreviewUtils.isPreviewElement(modifierList.getContainingFile())) {
        modifierList.replace(changedModifierList);
      } else {
      if (!PhpQuickFixBase.ensureFileWritableInQuickFix(modifierList.getProject(), modifierList.getContainingFile().getVirtualFile())) {
        return;
      }
      // If the declaration has no modifier list at all, neither branch above runs and the
      // declaration is left unchanged.
      WriteCommandAction.runWriteCommandAction(fieldsList.getProject(), getFamilyName(), null, () -> modifierList.replace(changedModifierList));
      }
    }
  }

  private void changeConstantListAccess(@NotNull PhpPsiElement constantsList, @NotNull PhpModifier modifier) {
    final Project project = constantsList.getProject();
    // State is forced to DYNAMIC because the new list belongs to a constant declaration, which
    // takes no static modifier.
    final PhpModifierList modifierList = PhpPsiElementFactory.createModifierList(project,
                                                                                 PhpModifier.instance(getTargetAccess(),
                                                                                                      modifier.getAbstractness(),
                                                                                                      PhpModifier.State.DYNAMIC));
    PsiElement modifierListChild = PhpPsiUtil.getChildOfType(constantsList, PhpElementTypes.MODIFIER_LIST);
    PsiElement firstChild = PhpPsiUtil.getChildOfType(constantsList, PhpTokenTypes.kwCONST);
    if (!PhpQuickFixBase.ensureFileWritableInQuickFix(project, constantsList.getContainingFile().getVirtualFile())) {
      return;
    }
    WriteCommandAction.runWriteCommandAction(project, getFamilyName(), null, () -> {
      // An existing modifier list is replaced; otherwise the new list goes in front of the const
      // keyword; if neither is found nothing is written.
      if (modifierListChild != null) {
        modifierListChild.replace(modifierList);
      }
      else if (firstChild != null) {
        constantsList.addBefore(modifierList, firstChild);
      }
    });
  }

  private void changeAccess(@Nullable Field field, @NotNull PhpPsiElement fieldsList, final @NotNull Collection<Field> allFieldsInList) {
    // Every field in one declaration shares the same modifier, so the first field's modifier
    // stands for the list; an empty list makes requireNonNull throw.
    final PhpModifier modifier = Objects.requireNonNull(ContainerUtil.getFirstItem(allFieldsInList)).getModifier();

    // The split path runs only for a specific field in a list of two or more; for example,
    // choosing 'a' in "public $a, $b;" leaves "public $b;" and adds "private $a;" (target private)
    // after it.
    final Runnable callback = field != null && allFieldsInList.size() > 1 ? () -> changeModifierAccess(field, fieldsList)
                                                                          : () -> changeFieldListAccess(fieldsList, modifier);

    final Project project = fieldsList.getProject();
    // Conflicts are searched only for the fields that will actually change: the chosen field
    // alone, or every field in the list.
    if (checkConflicts(project, modifier.getAccess(), field != null ? Collections.singleton(field) : allFieldsInList, callback)) return;

    callback.run();
  }

  private boolean checkConflicts(Project project, PhpModifier.Access access, Collection<Field> fields, final Runnable changeCurrentFieldAccessCallback) {
    // Conflicts are looked for only when the current access is weaker than the target, as
    // isWeakerThan reports; otherwise the change goes ahead unchecked.
    if (access.isWeakerThan(getTargetAccess())) {
      final MultiMap<PsiElement, String> conflicts = findConflicts(project, fields);
      if (checkConflicts(project, conflicts, changeCurrentFieldAccessCallback)) return true;
    }
    return false;
  }

  private static boolean checkConflicts(@NotNull Project project, MultiMap<PsiElement, String> conflicts, Runnable callback) {
    // Null means the conflict search was cancelled in its progress dialog, which aborts the
    // change.
    if (conflicts == null) return true;
    if (!conflicts.isEmpty()) {
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        // In unit test mode any conflict aborts with an exception instead of opening a dialog.
        throw new CommonRefactoringUtil.RefactoringErrorHintException("");
      }
      ConflictsDialog conflictsDialog = new ConflictsDialog(project, conflicts, callback);
      // A dialog closed without confirming aborts the change; confirming returns false so the
      // caller runs the edit itself.
      if (!conflictsDialog.showAndGet()) {
        return true;
      }
    }
    return false;
  }

  private void changeModifierAccess(@NotNull Field field, @NotNull PhpPsiElement fieldsList) {
    // The replacement declaration is built before the writability check and the write command,
    // carrying over the field's name and default value.
    final PhpPsiElement changedFieldsList = copyFieldAndChangeAccess(field, field.getName(), getDefaultValueText(field));
    if (!PhpQuickFixBase.ensureFileWritableInQuickFix(field.getProject(), fieldsList.getContainingFile().getVirtualFile())) {
      return;
    }
    WriteCommandAction.runWriteCommandAction(field.getProject(), getFamilyName(), null, () -> {
      // The field is removed together with its separating comma, so the remaining list stays valid
      // PHP.
      PhpCodeEditUtil.removeStatementWithDelivery(field, PhpTokenTypes.opCOMMA);
      // The new single-field declaration is inserted right after the original list in the same
      // parent, so the field keeps its position in the class.
      fieldsList.getParent().addAfter(changedFieldsList, fieldsList);
    });
  }

  public static @Nullable String getDefaultValueText(@NotNull Field field) {
    // A default is read only when an '=' sits directly before the last child; a field without an
    // initializer gives null.
    PsiElement defaultValue = hasDefaultValue(field) ? field.getDefaultValue() : null;
    return defaultValue != null ? defaultValue.getText() : null;
  }

  private static boolean hasDefaultValue(@NotNull Field field) {
    // Whitespace is skipped when looking back from the last child, so "$a = 1" and "$a=1" are both
    // recognised.
    return PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(field.getLastChild(), true), PhpTokenTypes.opASGN);
  }

  private @NotNull PhpPsiElement copyFieldAndChangeAccess(Field field, String fieldName, @Nullable String defaultValueText) {
    final PhpModifier changedModifier =
      PhpModifier.instance(getTargetAccess(), field.getModifier().getAbstractness(), field.getModifier().getState());

    // Constants drop to DYNAMIC state and get an empty value text instead of null; fields keep
    // their readonly flag, default value and declared type.
    final PhpPsiElement element = field.isConstant() ? PhpPsiElementFactory
      .createClassConstant(field.getProject(), changedModifier.copy(PhpModifier.State.DYNAMIC), fieldName,
                           StringUtil.notNullize(defaultValueText)) :
                                  PhpPsiElementFactory
      .createClassField(field.getProject(), changedModifier, field.isReadonly(), fieldName, defaultValueText,
                        PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(field.getProject(), field.getDeclaredType(), field));

    return element;
  }

  private @Nullable MultiMap<PsiElement, String> findConflicts(Project project, Collection<Field> accessChangeCandidates) {
    final MultiMap<PsiElement, String> conflicts = new MultiMap<>();

    // The search runs as a cancellable modal task on a read action; false from the progress
    // manager means the user cancelled, and null is returned.
    if (ProgressManager.getInstance().runProcessWithProgressSynchronously(
      () -> ReadAction.run(() -> {
        for (Field field : accessChangeCandidates) {
          final PhpClass containingClass = field.getContainingClass();
          // A field without a containing class can produce no conflicts, so it is skipped.
          if (containingClass == null) {
            continue;
          }

          // Both sources feed one map, so conflicts from base members and from references are
          // shown together in one dialog.
          collectConflictsFromSuperMembers(conflicts, field);
          collectConflictsFromReferences(conflicts, field, containingClass);
        }
      }), RefactoringBundle.message("detecting.possible.conflicts"), true, project)) {
      return conflicts;
    }

    return null;
  }

  private void collectConflictsFromReferences(MultiMap<PsiElement, String> conflicts, Field field, PhpClass containingClass) {
    // References are searched only within the field's own use scope.
    ReferencesSearch.search(field, field.getUseScope())
      .forEach(item -> {
        @Nullable final PsiReference ref = item;
        if (ref instanceof MemberReference) {
          // The class scope each reference is resolved against is computed for the target access,
          // and its first entry names the place in the conflict message.
          Collection<PhpClass> current = PhpAnnotatorVisitor.resolveCurrentScope((MemberReference)ref, getTargetAccess());

          final PhpModifier.Access accessInReference =
            PhpAnnotatorVisitor.getStrictestAccessibleInContextReferenceAccess((MemberReference)ref, containingClass, current);
          // A reference whose strictest usable access is still weaker than the target would lose
          // access after the change and is recorded as a conflict.
          if (accessInReference.isWeakerThan(getTargetAccess())) {
            putConflict(conflicts, field, ref.getElement(), ContainerUtil.getFirstItem(current));
          }
        }
        // Returning true keeps the search going, so all references are reported, not only the
        // first.
        return true;
      });
  }

  private void collectConflictsFromSuperMembers(MultiMap<PsiElement, String> conflicts, Field field) {
    PhpClassHierarchyUtils.processSuperFields(field, (baseField, subClass, baseClass) -> {
      // The walk stops at the first base field whose access is weaker than the target, so at most
      // one super-member conflict is recorded per field.
      if (baseField.getModifier().getAccess().isWeakerThan(getTargetAccess())) {
        putConflict(conflicts, field, baseField, baseClass);
        return false;
      }
      return true;
    });
  }

  private void putConflict(MultiMap<PsiElement, String> conflicts, Field field, PsiElement usage, @Nullable PhpClass current) {
    // When no class is known, the file name of the usage names the place in the message.
    final String currentName = current != null ? current.getName() : usage.getContainingFile().getName();
    final String conflictMessage =
      PhpBundle.message("change.signature.visibility.not.accessible", RefactoringUIUtil.getDescription(field, true),
                        getTargetAccess(), currentName);
    // Conflicts are keyed by the usage element; one usage may collect several messages.
    conflicts.putValue(usage, conflictMessage);
  }

  private static @Nullable String getReturnType(@NotNull Function function) {
    // Passes the declared return type through as text; null when the function declares none.
    PsiElement returnType = function.getTypeDeclaration();
    return returnType != null ? returnType.getText() : null;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    final PhpClassMember targetElement = getTargetElement(element);
    return isAvailable(targetElement);
  }

  @Contract("null->false")
  private boolean isAvailable(@Nullable PhpClassMember targetElement) {
    final PhpClass containingClass = targetElement != null ? targetElement.getContainingClass() : null;
    // Visibility is never changed for members of interfaces or for elements with no containing
    // class.
    if (containingClass == null || containingClass.isInterface()) {
      return false;
    }
    // Class constants are offered only when the project's language level supports constant
    // visibility.
    if (!PhpLanguageFeature.CLASS_CONSTANT_VISIBILITY.isSupported(targetElement.getProject()) &&
        targetElement instanceof Field && ((Field)targetElement).isConstant()) {
      return false;
    }
    // A member with no explicit visibility keyword reports null, which differs from every target,
    // so the action is offered even for the level it implicitly has.
    return getAccess(targetElement) != getTargetAccess();
  }

  private static @Nullable PhpModifier.Access getAccess(PhpClassMember targetElement) {
    // A method carries its own modifier list, while a field's list sits on its declaration list,
    // which is the field's parent.
    final PhpModifierList modifierList =
      (PhpModifierList)PhpPsiUtil.getChildByCondition(targetElement instanceof Method ? targetElement : targetElement.getParent(),
                                                      PhpModifierList.INSTANCEOF);

    // Only an explicit visibility keyword counts; a modifier list holding only, for example,
    // static gives null.
    if (modifierList == null || PhpPsiUtil.getChildOfType(modifierList, PhpTokenTypes.tsVISIBILITY_MODIFIERS) == null) {
      return null;
    }

    return targetElement.getModifier().getAccess();
  }

  private static @Nullable PhpClassMember getTargetElement(@Nullable PsiElement element) {
    if (element == null) {
      return null;
    }
    PsiElement parent = element.getParent();
    // With the caret on a modifier keyword the element's parent is the modifier list, so one more
    // step up reaches the member.
    if (parent instanceof PhpModifierList) {
      parent = parent.getParent();
    }
    // Members declared in doc comments have no real declaration to edit, so they are excluded.
    if (parent instanceof PhpDocMethod || parent instanceof PhpDocProperty) {
      return null;
    }
    if (parent instanceof PhpClassFieldsList) {
      // A declaration list yields a target only when it holds a single field; with several, the
      // caret must be on a field itself.
      return ContainerUtil.getOnlyItem(((PhpClassFieldsList)parent).getFields());
    }
    return !(parent instanceof Method) && !(parent instanceof Field) ? null : ObjectUtils.tryCast(parent, PhpClassMember.class);
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    // The family name embeds the target access and also labels each write command, so undo entries
    // show the same text.
    String message = PhpBundle.message("make.01", getTargetAccess().toString());
    return message;
  }

  @Override
  public @NotNull String getText() {
    return getFamilyName();
  }

  @Override
  public boolean startInWriteAction() {
    // False because invoke shows popups, dialogs and progress, which cannot run under a write
    // action; the edits open their own write commands.
    return false;
  }
}
