/*
 * Rewrites a PHP function's signature so its parameters and return type match its PHPDoc @param
 * and @return tags, either as an inspection quick fix or as an editor intention. Both entry points
 * go through doInvoke, which finds the doc comment from the element, builds one PhpParameterInfo
 * per @param tag, wraps them with the return type in a PhpChangeInfo and passes that to
 * changeFunctionSignature. Parameter and return types are first reduced to what can be written as
 * a type hint at the project's language level. changeFunctionSignature either runs the
 * change-signature processor at once or, when call sites exist and the parameter set or order
 * changes, leaves the change to a dialog.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.changeSignature.ChangeSignatureProcessorBase;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpChangeFunctionSignatureFromUsageQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddMethodDeclarationQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeInfo;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureDialog;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureProcessor;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodDescriptor;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUpdateSignatureFromPhpDocQuickFix implements LocalQuickFix, IntentionAction {
  private static final PhpParameterInfo[] EMPTY_ARRAY = new PhpParameterInfo[0];
  @Nls public static final String FIX_NAME = PhpBundle.message("update.signature.to.match.phpdoc.comment");

  @NotNull
  public static PhpParameterInfo createParameterInfo(Function function, Parameter[] parameters, PhpDocParamTag tag) {
    // The parameter is matched to the tag by identity of its doc tag, so a tag naming no existing
    // parameter leaves this null.
    Parameter parameter = ContainerUtil.find(parameters, p -> p.getDocTag() == tag);
    PhpParameterInfo parameterInfo = createParameterInfo(parameters, parameter, tag);

    PhpType newType = getNewType(tag);
    PhpType defaultValueType = getDefaultValueType(parameter);

    // A variadic tag describes the whole argument list, so its type is reduced with unpluralize
    // and no default value type is carried over.
    if (tag.isVariadic()) {
      newType = newType.unpluralize();
      defaultValueType = PhpType.EMPTY;
    }

    // Only an existing parameter has a default value and a by-reference flag to keep; a parameter
    // built from a tag alone gets neither.
    if (parameter != null) {
      parameterInfo.setInitializer(getNewDefaultValue(parameter, newType, defaultValueType));
      parameterInfo.setIsPassByRef(parameter.isPassByRef());
    }

    // When the doc type is nullable but the language level lacks nullable types, no hint can
    // express it, so the parameter gets an empty type and empty hint text.
    if (tag.getType().isNullable() && !PhpProjectConfigurationFacade.getInstance(tag.getProject())
      .getLanguageLevel().hasFeature(PhpLanguageFeature.NULLABLES)) {
      parameterInfo.setType(PhpType.EMPTY, "");
    }
    else {
      parameterInfo.setType(newType, getTypeString(function, newType, defaultValueType));
    }
    parameterInfo.setVariadic(tag.isVariadic());

    return parameterInfo;
  }

  @NotNull
  private static String getNewDefaultValue(@NotNull Parameter parameter, @NotNull PhpType newType, @NotNull PhpType defaultValueType) {
    // The old default is kept only if its type fits the new type. For example, a default of 'abc'
    // (string) with a new type of int fails both checks and yields an empty initializer.
    if (!PhpType.isSubType(defaultValueType, newType) &&
        !PhpDocSignatureInspection.typesMatch(parameter.getProject(), defaultValueType, newType)) {
      return "";
    }
    return Optional.ofNullable(parameter.getDefaultValue()).map(PsiElement::getText).orElse("");
  }

  @NotNull
  private static PhpType getDefaultValueType(@Nullable Parameter parameter) {
    // A missing parameter yields PhpType.EMPTY, which getTypeString treats as "no default".
    return parameter != null ? new PhpType().add(parameter.getDefaultValue()) : PhpType.EMPTY;
  }

  @NotNull
  public static PhpParameterInfo createParameterInfo(Parameter[] parameters, Parameter parameter, PhpDocParamTag tag) {
    // An existing parameter keeps its position in the current list; a tag without a parameter gets
    // index -1 and only the tag's variable name.
    if (parameter != null) {
      return new PhpParameterInfo(ArrayUtil.indexOf(parameters, parameter), parameter);
    }
    else {
      return new PhpParameterInfo(-1, tag.getVarName());
    }
  }

  @Nullable
  public static String getParameterTypeString(Function function, PhpDocTag tag) {
    // Works like createParameterInfo's type step, but returns null instead of an empty hint
    // string.
    Parameter parameter = ContainerUtil.find(function.getParameters(), p -> p.getDocTag() == tag);
    PhpType defaultValueType = getDefaultValueType(parameter);
    PhpType type = getNewType(tag);
    return StringUtil.nullize(getTypeString(function, type, defaultValueType));
  }

  @NotNull
  public static String getTypeString(@NotNull PsiElement place, @NotNull PhpType type, @NotNull PhpType defaultValueType) {
    boolean isUnionTypeSupported = PhpLanguageFeature.UNION_TYPES.isSupported(place.getProject());
    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(place);
    // When the default is exactly null, null is removed from the hint, because in PHP a null
    // default already lets the parameter take null; for example "int|null" with "= null" becomes
    // "int".
    PhpType typeWithoutDefaultValue = PhpType.NULL.equals(defaultValueType) ? type.filterNull() : type;
    return PhpAddMethodDeclarationQuickFix.createParameterTypeHint(place.getProject(), typeWithoutDefaultValue, scope, false,
                                                                   isUnionTypeSupported);
  }

  @NotNull
  private static PhpType getNewType(@NotNull PhpDocTag tag) {
    // The tag's type is made global for the project and then narrowed to the parts usable in a
    // parameter hint.
    PhpType type = PhpAddMethodDeclarationQuickFix
      .collectSuitableForParameterTypeHint(tag.getProject(), tag.getType().global(tag.getProject()));
    return type;
  }

  @Override
  public boolean startInWriteAction() {
    // The fix is not started inside a write action, because changeFunctionSignature may show a
    // dialog instead of editing.
    return false;
  }

  @IntentionName
  @NotNull
  public String getText() {
    return getName();
  }

  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  @Override
  public String getFamilyName() {
    return FIX_NAME;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    return true;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    // The intention path passes the editor, which makes changeFunctionSignature treat the call as
    // not on the fly, so a dialog may be shown.
    doInvoke(editor, file.findElementAt(editor.getCaretModel().getOffset()));
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getStartElement();
    // The quick-fix path has no editor, so isOnFly is true and no dialog is ever opened.
    doInvoke(null, element);
  }

  private void doInvoke(@Nullable Editor editor, PsiElement element) {
    PhpDocComment docComment = getDocComment(element);
    if (docComment == null) return;
    Function function = ObjectUtils.tryCast(docComment.getOwner(), Function.class);
    if (function == null) return;
    List<PhpParameterInfo> parametersInfo = createParametersInfosFromDocComment(function);
    // Null only when the function has no doc comment.
    if (parametersInfo == null) return;
    PhpChangeInfo changeInfo = createChangeInfo(docComment, function, parametersInfo);
    changeFunctionSignature(function, changeInfo, editor == null);
  }

  public static void changeFunctionSignature(@NotNull final Function function, @NotNull final PhpChangeInfo changeInfo, boolean isOnFly) {
    Collection<UsageInfo> usages = PhpChangeFunctionSignatureFromUsageQuickFix.getUsages(function.getProject(), changeInfo);
    // A null usage collection stops the change entirely, with no dialog and no processor run.
    if (usages == null) return;

    // In unit tests, conflicts reported by extensions are raised as an exception listing their
    // messages, instead of being shown to the user.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      MultiMap<PsiElement, String> conflicts = MultiMap.create();
      ChangeSignatureProcessorBase
        .collectConflictsFromExtensions(new Ref<>(usages.toArray(UsageInfo.EMPTY_ARRAY)), conflicts, changeInfo);
      if (!conflicts.isEmpty()) throw new RuntimeException(String.join(", ", conflicts.values()));
    }

    // If call sites exist and parameters are added, removed or reordered, the change is not
    // applied directly: on the fly nothing happens, and otherwise a dialog preloaded with the new
    // parameters is shown.
    if (!usages.isEmpty() && changeInfo.isParameterSetOrOrderChanged()) {
      if (!isOnFly) {
        final PhpChangeSignatureDialog dialog = new PhpChangeSignatureDialog(function.getProject(), new PhpMethodDescriptor(function),
                                                                             PhpPsiUtil.getChildByCondition(function, ParameterList.INSTANCEOF));
        dialog.setParameterInfos(Arrays.asList(changeInfo.getNewParameters()));
        dialog.show();
      }
      return;
    }

    // Reached when there are no usages, or when only types, defaults or the return type change.
    new PhpChangeSignatureProcessor(function.getProject(), changeInfo).run();
  }

  private static PhpDocComment getDocComment(PsiElement element) {
    // The element may lie inside the doc comment itself or anywhere inside the function; in the
    // second case the function's own doc comment is used.
    PhpDocComment docComment = PhpPsiUtil.getParentByCondition(element, false, PhpDocComment.INSTANCEOF);
    if (docComment != null) return docComment;
    Function function = PhpPsiUtil.getParentByCondition(element, false, Function.INSTANCEOF);
    if (function == null) return null;
    return function.getDocComment();
  }

  @Nullable
  public List<PhpParameterInfo> createParametersInfosFromDocComment(Function function) {
    final Parameter[] parameters = function.getParameters();
    PhpDocComment comment = function.getDocComment();
    if (comment == null) return null;
    // The new parameter list follows the order of the @param tags and holds only tagged
    // parameters, so a parameter with no @param tag is absent from it.
    return ContainerUtil.map(comment.getParamTags(), tag -> createParameterInfo(function, parameters, tag));
  }

  @NotNull
  public PhpChangeInfo createChangeInfo(PhpDocComment docComment, Function function, List<PhpParameterInfo> parametersInfo) {
    PhpMethodDescriptor methodDescriptor = new PhpMethodDescriptor(function);
    PhpDocReturnTag tag = docComment.getReturnTag();
    String returnTypeText = getReturnTypeText(function, methodDescriptor, tag);

    // Visibility and name come unchanged from the current function; only parameters and return
    // type are taken from the doc comment.
    return new PhpChangeInfo(methodDescriptor, parametersInfo.toArray(EMPTY_ARRAY), methodDescriptor.getVisibility(),
                             methodDescriptor.getName(), returnTypeText, null, false);
  }

  @Nullable
  protected String getReturnTypeText(Function function, PhpMethodDescriptor originalMethodDescriptor, PhpDocReturnTag tag) {
    // With no @return tag the current return type is kept; an empty computed hint is turned into
    // null.
    if (tag == null) return originalMethodDescriptor.getReturnTypeText();
    PhpType newType = getReturnType(tag);
    return StringUtil.nullize(getTypeString(function, newType, PhpType.EMPTY));
  }

  @NotNull
  private static PhpType getReturnType(@NotNull PhpDocReturnTag tag) {
    // Each type in the tag is examined on its own, so a union such as "static|null" is handled
    // part by part.
    List<PhpDocType> phpDocTypes = StreamEx.of(tag.getChildren()).select(PhpDocType.class).collect(Collectors.toList());
    PhpType result = new PhpType();
    boolean isMixedTypeHintSupported = PhpLanguageFeature.MIXED_TYPE_HINT.isSupported(tag.getProject());
    boolean isStaticTypeHintSupported = PhpLanguageFeature.STATIC_RETURN_TYPE_HINT.isSupported(tag.getProject());
    boolean isObjectTypeHintSupported = PhpLanguageFeature.OBJECT_TYPE_HINT.isSupported(tag.getProject());

    for (PhpDocType docType : phpDocTypes) {
      // Any part that intersects mixed makes the whole return type mixed, and the remaining parts
      // are ignored.
      if (isMixedTypeHintSupported && PhpType.intersects(docType.getType(), PhpType.MIXED)) {
        return PhpType.MIXED;
      }
      else if (isObjectTypeHintSupported && PhpType.intersects(docType.getType(), PhpType.OBJECT)) {
        result.add(PhpType.OBJECT);
      }
      else if (isStaticTypeHintSupported && "static".equalsIgnoreCase(docType.getText())) {
        result.add("static");
      }
      else if ("self".equalsIgnoreCase(docType.getText()) || "parent".equalsIgnoreCase(docType.getText())) {
        result.add(docType.getText());
      }
      else {
        // Other parts are made global for the project, and unknown types are dropped so they never
        // reach the hint.
        result.add(docType.getType().global(tag.getProject()).filterUnknown());
      }
    }

    return result;
  }
}
