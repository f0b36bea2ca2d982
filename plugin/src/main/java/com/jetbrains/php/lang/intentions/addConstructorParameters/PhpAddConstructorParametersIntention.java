/*
 * Offers, on a PHP field, to add constructor parameters that initialize private instance fields
 * which the class's own constructor never assigns. The constructor's control flow yields a cached
 * per-class set of unassigned fields, and that set is then filtered by mayBeInitialized.
 * isAvailable and invoke both use the filtered set. invoke lets the user pick fields and turns
 * them into new parameters. If the constructor is referenced anywhere it runs the change-signature
 * refactoring so call sites are updated too; otherwise it edits the declaration directly. In both
 * cases `$this->field = $param;` assignments are appended to the constructor body.
 */
package com.jetbrains.php.lang.intentions.addConstructorParameters;

import com.google.common.base.Predicates;
import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInsight.generation.ClassMember;
import com.intellij.codeInsight.intention.BaseElementAtCaretIntentionAction;
import com.intellij.ide.util.MemberChooser;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.refactoring.changeSignature.ParameterInfo;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.actions.PhpNamedElementNode;
import com.jetbrains.php.lang.actions.generation.PhpGenerateFieldAccessorHandlerBase;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureProcessor;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodDescriptor;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAddConstructorParametersIntention extends BaseElementAtCaretIntentionAction {

  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    // The caret element's direct parent must be a Field; promoted constructor fields are skipped
    // because they already are constructor parameters.
    Field targetField = getTargetField(element);
    if (targetField == null || targetField instanceof PhpPromotedFieldParameterImpl) return;

    PhpClass clazz = targetField.getContainingClass();
    if (clazz == null) return;

    Method constructor = clazz.getOwnConstructor();
    if (constructor == null) return;

    // An empty result means the user cancelled the chooser or deselected everything, so nothing is
    // changed.
    Collection<Field> selectedFields = chooseFields(getUninitializedFields(clazz), project, targetField);
    if (selectedFields.isEmpty()) return;

    // Makes the file writable before any PSI edits; if that fails, the intention stops without
    // changing anything.
    if (!FileModificationService.getInstance().prepareFileForWrite(clazz.getContainingFile())) return;

    Map<Field, PhpParameterInfo> fieldsToParameters = createFieldsToParametersMap(selectedFields, constructor);
    // Call sites only need updating when the constructor has references, so the cheaper direct
    // edit is used otherwise.
    if (hasUsages(constructor)) {
      invokeChangeSignatureRefactoring(project, constructor, fieldsToParameters);
    }
    else {
      addParametersToConstructorDeclaration(project, constructor, fieldsToParameters);
    }
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) return false;

    Field field = getTargetField(element);
    if (field == null) return false;

    PhpClass clazz = field.getContainingClass();
    if (clazz == null || clazz.getOwnConstructor() == null) return false;
    // Rejects the field early for its own reasons (non-private, static, default value, setter);
    // the membership check then also excludes fields written in the constructor and promoted
    // fields.
    if (mayBeInitialized(field)) return false;

    return getUninitializedFields(clazz).contains(field);
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return getTitle();
  }

  @NotNull
  @Override
  public String getText() {
    return getTitle();
  }

  /**
   * Returning false lets the chooser and signature dialogs be shown; every PSI change is wrapped
   * in its own write command instead.
   */
  @Override
  public boolean startInWriteAction() {
    return false;
  }

  @NotNull
  protected Map<Field, PhpParameterInfo> createFieldsToParametersMap(@NotNull Collection<Field> fields,
                                                                     @NotNull Method constructor) {
    // Parameter names start as the field names and are adjusted in place against the existing
    // parameter names, so a new parameter does not reuse a name the constructor already has, such
    // as `$id`.
    List<String> initializingParametersNames = new ArrayList<>(ContainerUtil.map(fields, field -> field.getName()));
    PhpNameUtil.unique(initializingParametersNames, ContainerUtil.map2Set(constructor.getParameters(), parameter -> parameter.getName()));

    Project project = constructor.getProject();
    Map<Field, PhpParameterInfo> fieldsToParameters = new LinkedHashMap<>();
    // zip pairs fields with names by position, which holds because the name list was built from
    // the same collection in the same iteration order.
    for (Pair<Field, String> fieldToParameterName : ContainerUtil.zip(fields, initializingParametersNames)) {
      Field field = fieldToParameterName.first;
      // Index -1 marks the parameter as new, which handleRenameInitialReference later relies on
      // through isNew.
      PhpParameterInfo parameterInfo = new PhpParameterInfo(-1, fieldToParameterName.second);
      PhpType fieldType = field.getType();
      // A scalar-typed field gets no type hint when the project's language level lacks scalar type
      // hints, so an `int` field then yields an untyped parameter; non-scalar types are always
      // hinted.
      if (PhpLanguageFeature.SCALAR_TYPE_HINTS.isSupported(project) || !PhpType.isScalar(fieldType, project)) {
        final PhpType resolvedType = fieldType.global(project);
        // The type is made global (fully qualified) and its text is relativized to the
        // constructor's namespace for the signature.
        parameterInfo.setType(resolvedType, resolvedType.toStringRelativized(constructor.getNamespaceName()));
      }
      // LinkedHashMap keeps the chosen order, which becomes the order of the new parameters and of
      // the generated assignments.
      fieldsToParameters.put(field, parameterInfo);
    }
    return fieldsToParameters;
  }

  private static void invokeChangeSignatureRefactoring(@NotNull Project project,
                                                       @NotNull Method constructor,
                                                       @NotNull Map<Field, PhpParameterInfo> fieldsToParameters) {
    PhpMethodDescriptor constructorDescriptor = new PhpMethodDescriptor(constructor);
    List<PhpParameterInfo> parameterInfos = constructorDescriptor.getParameters();
    // New parameters are appended after all existing ones in the descriptor's parameter list.
    parameterInfos.addAll(fieldsToParameters.values());
    // The processor runs this callback, so the assignments are inserted as part of the refactoring
    // rather than before it.
    Runnable generateFieldAssignmentsCallback = () -> generateFieldAssignments(constructor, fieldsToParameters);
    addParameterUsingChangeSignature(project, constructorDescriptor, parameterInfos, generateFieldAssignmentsCallback, null);
  }

  /**
   * Public entry point for callers that already hold a descriptor; initialReference, when given,
   * is a variable renamed to match the first new parameter's final name.
   */
  public static void addParameterUsingChangeSignature(@NotNull Project project,
                                                      @NotNull PhpMethodDescriptor constructorDescriptor,
                                                      @NotNull List<PhpParameterInfo> parameterInfos,
                                                      @NotNull Runnable generateFieldAssignmentsCallback,
                                                      @Nullable Variable initialReference) {
    // In headless mode the processor runs without any dialog; otherwise the rename step runs only
    // if the user confirms the dialog.
    if (ApplicationManager.getApplication().isHeadlessEnvironment()) {
      PhpAddConstructorParametersChangeSignatureDialog.createPhpChangeSignatureProcessor(project, constructorDescriptor, constructorDescriptor.getVisibility(),
                                                                                         parameterInfos, generateFieldAssignmentsCallback).run();
      handleRenameInitialReference(project, constructorDescriptor, parameterInfos, initialReference);
    }
    else {
      PhpAddConstructorParametersChangeSignatureDialog changeSignatureDialog =
        new PhpAddConstructorParametersChangeSignatureDialog(project, constructorDescriptor, generateFieldAssignmentsCallback);
      changeSignatureDialog.setParameterInfos(parameterInfos);
      if (changeSignatureDialog.showAndGet()) {
        handleRenameInitialReference(project, constructorDescriptor, parameterInfos, initialReference);
      }
    }
  }

  /**
   * The first new parameter's name may have been edited in the dialog; if it differs from
   * initialReference's name, each unresolved variable with the old name in the method is replaced
   * by a variable with the new name.
   */
  private static void handleRenameInitialReference(@NotNull Project project,
                                                   @NotNull PhpMethodDescriptor constructorDescriptor,
                                                   @NotNull List<PhpParameterInfo> parameterInfos,
                                                   @Nullable Variable initialReference) {
    if (initialReference != null) {
      parameterInfos.stream().filter(ParameterInfo::isNew)
        .findFirst()
        .ifPresent(info -> {
          if (!info.getName().equals(initialReference.getName())) {
            List<Variable> variables = new ArrayList<>();
            // Variables are collected first and replaced afterwards, so the tree is not modified
            // while the visitor is walking it.
            constructorDescriptor.getMethod().accept(new PhpRecursiveElementVisitor() {
              @Override
              public void visitPhpVariable(Variable variable) {
                // Only unresolved variables are taken, so a variable with that name that already
                // resolves to something in the method is left untouched.
                if (variable.getName().equals(initialReference.getName()) && variable.resolve() == null) {
                  variables.add(variable);
                }
                super.visitPhpVariable(variable);
              }
            });

            WriteCommandAction.writeCommandAction(project).run(() -> {
              for (Variable variable : variables) {
                variable.replace(PhpPsiElementFactory.createVariable(project, info.getName(), true));
              }
            });
          }
        });
    }
  }

  /**
   * Used when the constructor has no references: the parameters and the assignments are added in
   * one undoable command titled with the intention's title.
   */
  private static void addParametersToConstructorDeclaration(@NotNull Project project,
                                                            @NotNull Method method,
                                                            @NotNull Map<Field, PhpParameterInfo> fieldsToParameters) {
    WriteCommandAction.runWriteCommandAction(project, getTitle(), null, () -> {
      Collection<PhpParameterInfo> parameterInfos = fieldsToParameters.values();
      PhpChangeSignatureProcessor.addParameterToFunctionSignature(project, method, parameterInfos);
      generateFieldAssignments(method, fieldsToParameters);
    });
  }

  @NotNull
  private static Collection<Field> chooseFields(@NotNull Collection<Field> uninitializedFields,
                                                @NotNull Project project,
                                                @NotNull Field toSelect) {
    // With a single candidate there is nothing to choose, so the chooser is skipped.
    if (uninitializedFields.size() == 1) return uninitializedFields;

    // Headless mode cannot show the chooser, so every uninitialized field is used.
    if (ApplicationManager.getApplication().isHeadlessEnvironment()) return uninitializedFields;

    // Nodes are reordered to match source order so the chooser lists fields as they appear in the
    // file.
    Collection<PhpNamedElementNode> orderedUninitializedFields =
      PhpGenerateFieldAccessorHandlerBase.fixOrderToBeAsOriginalFiles(ContainerUtil.map2Array(uninitializedFields, PhpNamedElementNode.class, PhpNamedElementNode::new));
    MemberChooser<PhpNamedElementNode> fieldsChooser =
      new MemberChooser<>(orderedUninitializedFields.toArray(new PhpNamedElementNode[0]), false, true, project);
    fieldsChooser.setCopyJavadocVisible(false);
    // The field under the caret is preselected.
    fieldsChooser.selectElements(new ClassMember[]{new PhpNamedElementNode(toSelect)});
    fieldsChooser.setTitle(PhpBundle.message("intention.add.constructor.parameters.fields.chooser.dialog.title"));
    // Cancelling returns an empty list, which makes invoke stop.
    if (!fieldsChooser.showAndGet()) return Collections.emptyList();

    Collection<PhpNamedElementNode> selectedFieldNodes = fieldsChooser.getSelectedElements();
    if (selectedFieldNodes == null) return Collections.emptyList();

    List<Field> selectedFields = new ArrayList<>();
    for (PhpNamedElementNode fieldNode : selectedFieldNodes) {
      // Only nodes backed by a Field are kept; any other node is dropped.
      if (fieldNode.getPsiElement() instanceof Field) {
        selectedFields.add((Field)fieldNode.getPsiElement());
      }
    }
    return selectedFields;
  }

  private static boolean hasUsages(@NotNull Method constructor) {
    // findFirst stops at the first reference found, so the search does not collect every usage.
    return ReferencesSearch.search(constructor).findFirst() != null;
  }

  private static boolean hasSetters(Field field) {
    // A field counts as having a setter when PhpAccessorsGenerator finds at least one.
    return new PhpAccessorsGenerator(field).findSetters().length > 0;
  }

  @NotNull
  private static Collection<Field> getUninitializedFields(@NotNull PhpClass clazz) {
    // The cached constructor analysis is filtered each time without caching, since the setter
    // lookup in mayBeInitialized is outside the cached value.
    Collection<@NotNull Field> fields = getUninitializedFieldsInConstructor(clazz);
    return StreamEx.of(fields)
      .filter(Predicates.not(field -> mayBeInitialized(field)))
      .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  /**
   * For {@code clazz} returns a cached collection of its own fields that are not assigned in its own constructor.
   */
  @NotNull
  public static Collection<Field> getUninitializedFieldsInConstructor(@NotNull PhpClass clazz) {
    // The value is recomputed after any PSI modification, because it is keyed on the global
    // modification count.
    return CachedValuesManager.getCachedValue(clazz, () -> CachedValueProvider.Result
      .create(getUninitializedFieldsInConstructorInternal(clazz), PsiModificationTracker.MODIFICATION_COUNT));
  }

  @NotNull
  private static Collection<Field> getUninitializedFieldsInConstructorInternal(@NotNull PhpClass clazz) {
    Method constructor = clazz.getOwnConstructor();
    Set<String> initializedFieldNames = new HashSet<>();
    if (constructor != null) {
      // Every instruction counts whichever branch it lies in, so a write inside an `if` still
      // marks the field as initialized; fields are matched by name only.
      for (PhpInstruction instruction : constructor.getControlFlow().getInstructions()) {
        instruction.process(new PhpInstructionProcessor() {
          @Override
          public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
            if (instruction.getAccess().isWrite()) {
              FieldReference fieldReference = ObjectUtils.tryCast(instruction.getAnchor(), FieldReference.class);
              if (fieldReference != null) {
                initializedFieldNames.add(fieldReference.getName());
              }
            }
            // Delegating to super keeps the processor's default handling after the name has been
            // recorded.
            return super.processAccessFieldByVariableInstruction(instruction);
          }
        });
      }
    }

    // Without an own constructor no names are recorded, so every own field except promoted ones is
    // returned.
    return StreamEx.of(clazz.getOwnFields())
      // collect uninitialized in constructor fields
      .filter(f -> !initializedFieldNames.contains(f.getName()))
      // skip promoted constructor fields
      .filter(field -> !(field instanceof PhpPromotedFieldParameterImpl))
      .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  private static boolean mayBeInitialized(Field field) {
    final PhpModifier fieldModifier = field.getModifier();
    // A field is excluded if it is non-private or static, has a default value, or has a setter; so
    // only private instance fields with none of these are offered.
    return !fieldModifier.isPrivate() || fieldModifier.isStatic() ||
           isInitializedInplace(field) ||  // field initialized inplace
           hasSetters(field); // field initialized through setter
  }

  private static void generateFieldAssignments(@NotNull Method constructor, @NotNull Map<Field, PhpParameterInfo> fieldsToParameters) {
    // An empty map means there is nothing to insert.
    if (fieldsToParameters.isEmpty()) return;

    // The constructor's body is its GroupStatement child; without a body no assignments are added.
    PsiElement groupStatement = PhpPsiUtil.getChildByCondition(constructor, GroupStatement.INSTANCEOF);
    if (groupStatement == null) return;

    for (Map.Entry<Field, PhpParameterInfo> fieldToParameter : fieldsToParameters.entrySet()) {
      // For field `id` mapped to parameter `id` this parses `$this->id = $id;`; the parameter name
      // may differ from the field name after uniquing or editing in the dialog.
      AssignmentExpression assignmentExpression = PhpPsiElementFactory.createPhpPsiFromText(constructor.getProject(),
                                                                                            AssignmentExpression.class,
                                                                                            "$this->" + fieldToParameter.getKey().getName() +
                                                                                            " = $" + fieldToParameter.getValue().getName() + ";"
      );
      // The parsed assignment's next sibling is taken as the semicolon; if there is none, this and
      // all remaining entries are skipped.
      PsiElement semicolon = assignmentExpression.getNextSibling();
      if (semicolon == null) return;
      // The range from assignment to semicolon is inserted before the body's last child, the
      // closing brace, so assignments land at the end of the body in map order.
      groupStatement.addRangeBefore(assignmentExpression, semicolon, groupStatement.getLastChild());
    }
  }

  private static boolean isInitializedInplace(@NotNull Field field) {
    // A default value such as `private $a = 5;` makes the token before the field's last child,
    // whitespace ignored, an `=` operator.
    return PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(field.getLastChild(), true), PhpTokenTypes.opASGN);
  }

  @Nullable
  private static Field getTargetField(@NotNull PsiElement element) {
    // Returns a field only when the caret element sits directly inside it, such as its name token.
    return ObjectUtils.tryCast(element.getParent(), Field.class);
  }

  /**
   * One localized string serves as family name, action text and write-command name.
   */
  public static @Nls String getTitle() {
    return PhpBundle.message("intention.add.constructor.parameters");
  }
}
