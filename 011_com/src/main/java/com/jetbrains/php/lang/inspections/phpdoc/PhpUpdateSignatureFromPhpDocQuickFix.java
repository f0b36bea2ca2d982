/*
 * Rewrites a PHP function's signature so that its parameter types, default values, variadic flags
 * and return type match its PHPDoc @param and @return tags. A call from the editor or from an
 * inspection problem goes to doInvoke. doInvoke finds the doc comment and its owning function,
 * builds one PhpParameterInfo per @param tag, and wraps them with the return type text in a
 * PhpChangeInfo. changeFunctionSignature then does one of three things: it rewrites only the
 * declaration in preview, it hands the change to the change-signature dialog, or it applies the
 * change in a write action. Type text for parameters and the return type comes from getTypeString,
 * which decides whether null stays in the hint.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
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
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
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
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageProcessor;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodDescriptor;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves both as an inspection quick fix and as an editor intention, and both entry points share
 * doInvoke.
 */
public class PhpUpdateSignatureFromPhpDocQuickFix implements LocalQuickFix, IntentionAction {
  /**
   * Target array for toArray when the parameter list is handed to PhpChangeInfo.
   */
  private static final PhpParameterInfo[] EMPTY_ARRAY = new PhpParameterInfo[0];
  @Nls
  public static final String FIX_NAME = PhpBundle.message("update.signature.to.match.phpdoc.comment");

  /**
   * Binds the tag to a parameter by comparing doc tags by identity. The parameter is null when the
   * tag names no parameter in the signature. For a variadic tag the array type is reduced to its
   * element type, for example int[] becomes int, and the default-value type is cleared, so it
   * neither widens the type nor drops null.
   */
  @NotNull
  public static PhpParameterInfo createParameterInfo(Function function,
                                                     Parameter[] parameters,
                                                     PhpDocParamTag tag) {
    final Parameter parameter = ContainerUtil.find(parameters, parameter1 -> parameter1.getDocTag() == tag);
    final PhpParameterInfo parameterInfo = createParameterInfo(parameters, parameter, tag);

    PhpType defaultValueType = getDefaultValueType(parameter);

    PhpType newType = getNewType(tag, defaultValueType, parameter);

    if (tag.isVariadic()) {
      newType = newType.unpluralize();
      defaultValueType = PhpType.EMPTY;
    }

    if (parameter != null) {
      parameterInfo.setInitializer(getNewDefaultValue(parameter, newType, defaultValueType));
      parameterInfo.setIsPassByRef(parameter.isPassByRef());
    }

    // A nullable doc type with a non-null default cannot be written as a hint before nullable
    // types exist, so the hint is left empty instead of losing null.
    if (tag.getType().isNullable() &&
        !PhpType.NULL.equals(defaultValueType) &&
        !PhpProjectConfigurationFacade.getInstance(tag.getProject()).getLanguageLevel().hasFeature(PhpLanguageFeature.NULLABLES)) {
      parameterInfo.setType(PhpType.EMPTY, "");
    }
    else {
      parameterInfo.setType(newType, getTypeString(function, newType, defaultValueType));
    }
    parameterInfo.setVariadic(tag.isVariadic());

    return parameterInfo;
  }

  /**
   * Keeps the existing default text when the new type overlaps mixed, or when the default's type
   * fits the new type. It also keeps it when an old declared type overlapping the new type accepts
   * the default. Otherwise it returns an empty initializer, so no default is left that contradicts
   * the new hint.
   */
  @NotNull
  private static String getNewDefaultValue(@NotNull Parameter parameter,
                                           @NotNull PhpType newType,
                                           @NotNull PhpType defaultValueType) {
    PsiElement defaultValue = parameter.getDefaultValue();

    if (defaultValue == null) {
      return "";
    }

    if (!PhpType.intersects(newType, PhpType.MIXED)) {
      if (!PhpType.isSubType(defaultValueType, newType)) {
        if (!hasOldTypeCompatibleWithDefaultValue(defaultValueType, parameter, newType)) {
          return "";
        }
      }
    }

    return defaultValue.getText();
  }

  /**
   * Infers the type of the default expression and resolves it to global names. Without a bound
   * parameter it yields EMPTY.
   */
  @NotNull
  private static PhpType getDefaultValueType(@Nullable Parameter parameter) {
    return parameter != null ? (new PhpType().add(parameter.getDefaultValue())).global(parameter.getProject()) : PhpType.EMPTY;
  }

  /**
   * When no parameter carries the tag, -1 is used as the old index and the tag's variable name as
   * the name, so the entry is created as a new parameter.
   */
  @NotNull
  public static PhpParameterInfo createParameterInfo(Parameter[] parameters, Parameter parameter, PhpDocParamTag tag) {
    PhpParameterInfo parameterInfo;

    if (parameter != null) {
      parameterInfo = new PhpParameterInfo(ArrayUtil.indexOf(parameters, parameter), parameter);
    }
    else {
      parameterInfo = new PhpParameterInfo(-1, tag.getVarName());
    }

    return parameterInfo;
  }

  /**
   * Returns null when the default value's type is not fully resolved, or when the computed hint
   * text is empty.
   */
  @Nullable
  public static String getParameterTypeString(Function function, PhpDocParamTag tag) {
    final Parameter parameter = ContainerUtil.find(function.getParameters(), parameter1 -> parameter1.getDocTag() == tag);
    final PhpType defaultValueType = getDefaultValueType(parameter);

    if (defaultValueType.hasUnknown()) {
      return null;
    }

    final PhpType newType = getNewType(tag, defaultValueType, parameter);

    return StringUtil.nullize(getTypeString(function, newType, defaultValueType));
  }

  /**
   * From PHP 8.4 a null default keeps null in the type. Below 8.4 null is filtered out, because
   * the null default already admits null. For example, a doc type string|null with default null
   * gives a string hint at 8.3 and a nullable string hint at 8.4.
   */
  @NotNull
  public static String getTypeString(@NotNull PsiElement place, @NotNull PhpType type, @NotNull PhpType defaultValueType) {
    boolean unionTypeSupported = PhpLanguageFeature.UNION_TYPES.isSupported(place.getProject());
    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(place);
    PhpLanguageLevel languageLevel = PhpLanguageLevel.current(place.getProject());
    boolean keepNullInType = PhpType.NULL.equals(defaultValueType) && languageLevel.isAtLeast(PhpLanguageLevel.PHP840);

    // The nested condition only differs from type when the default is null and the level is below
    // 8.4.
    PhpType typeWithoutDefaultValue = keepNullInType ? type : PhpType.NULL.equals(defaultValueType) ? type.filterNull() : type;
    return PhpAddMethodDeclarationQuickFix.createParameterTypeHint(place.getProject(), typeWithoutDefaultValue, scope, false,
                                                                   unionTypeSupported);
  }

  @NotNull
  private static PhpType getNewType(@NotNull PhpDocParamTag tag, @NotNull PhpType defaultValueType, @Nullable Parameter parameter) {
    PhpType newType = PhpAddMethodDeclarationQuickFix.collectSuitableForParameterTypeHint(PhpLanguageLevel.current(tag.getProject()),
                                                                                          tag.getGlobalType());

    if (parameter != null && parameter.getDefaultValue() != null && !tag.isVariadic()) {
      if (PhpType.intersects(newType, PhpType.MIXED)) {
        return newType;
      }

      if (hasOldTypeCompatibleWithDefaultValue(defaultValueType, parameter, newType)) {
        return newType;
      }

      return PhpType.or(newType, defaultValueType);
    }

    return newType;
  }

  /**
   * True when there is no default. Otherwise it tests each part of the old declared type that
   * overlaps the new type against the default value. An undeclared type has no parts, so the
   * result is false.
   */
  private static boolean hasOldTypeCompatibleWithDefaultValue(@NotNull PhpType defaultValueType,
                                                              @NotNull Parameter parameter,
                                                              @NotNull PhpType newType) {
    if (parameter.getDefaultValue() == null) {
      return true;
    }

    return parameter.getDeclaredType().global(parameter.getProject()).getTypes().stream()
      .map(t -> new PhpType().add(t))
      .filter(oldType -> PhpType.intersects(newType, oldType))
      .anyMatch(t -> PhpAnnotatorVisitor.isDefaultValueCompatibleWithParameterType(parameter.getProject(), t,
                                                                                   parameter.getDefaultValue(), defaultValueType,
                                                                                   false));
  }


  /**
   * Must not start inside a write action, since changeFunctionSignature may show a dialog and
   * opens its own write action.
   */
  @Override
  public boolean startInWriteAction() {
    return false;
  }

  @Override
  @IntentionName
  @NotNull
  public String getText() {
    return getName();
  }

  @Nls(capitalization = Nls.Capitalization.Sentence)
  @Override
  @NotNull
  public String getFamilyName() {
    return FIX_NAME;
  }

  /**
   * Always offered. doInvoke silently returns when no doc comment or owning function is found.
   */
  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile psiFile) {
    return true;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile psiFile) throws IncorrectOperationException {
    // Uses the PSI element under the caret.
    doInvoke(editor, psiFile.findElementAt(editor.getCaretModel().getOffset()));
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getStartElement();
    // With no editor, doInvoke treats the call as on-the-fly, which suppresses the dialog.
    doInvoke(null, element);
  }

  /**
   * Each lookup may fail, and any failure ends the fix without changes.
   */
  private void doInvoke(@Nullable Editor editor, PsiElement element) {
    final PhpDocComment docComment = getDocComment(element);
    if (docComment == null) return;

    final Function function = ObjectUtils.tryCast(docComment.getOwner(), Function.class);
    if (function == null) return;

    final List<PhpParameterInfo> parametersInfo = createParametersInfosFromDocComment(function);
    if (parametersInfo == null) return;

    final PhpChangeInfo changeInfo = createChangeInfo(docComment, function, parametersInfo);

    // The element's membership in a preview copy selects the declaration-only rewrite.
    changeFunctionSignature(function, changeInfo, editor == null, IntentionPreviewUtils.isPreviewElement(function));
  }

  /**
   * Preview mode rewrites only the declaration and skips the usage search. A null usage collection
   * aborts the change. When there are usages and parameters were added, removed or reordered, the
   * change is not applied directly: a non-on-the-fly call opens the dialog prefilled with the new
   * parameters, and an on-the-fly call does nothing.
   */
  public static void changeFunctionSignature(@NotNull Function function,
                                             @NotNull PhpChangeInfo changeInfo,
                                             boolean isOnFly,
                                             boolean isPreview) {
    if (isPreview) {
      PhpChangeSignatureUsageProcessor.processFunctionDeclaration(changeInfo, function);
      return;
    }

    final Collection<UsageInfo> usages = PhpChangeFunctionSignatureFromUsageQuickFix.getUsages(function.getProject(), changeInfo);
    if (usages == null) return;

    // In tests, conflicts reported by extensions become an exception so that they cannot pass
    // unnoticed.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      final MultiMap<PsiElement, String> conflicts = MultiMap.create();
      ChangeSignatureProcessorBase.collectConflictsFromExtensions(new Ref<>(usages.toArray(UsageInfo.EMPTY_ARRAY)), conflicts, changeInfo);
      if (!conflicts.isEmpty()) {
        throw new RuntimeException(String.join(", ", conflicts.values()));
      }
    }

    if (!usages.isEmpty() && changeInfo.isParameterSetOrOrderChanged()) {
      if (!isOnFly) {
        final PhpChangeSignatureDialog dialog = new PhpChangeSignatureDialog(function.getProject(),
                                                                             new PhpMethodDescriptor(function),
                                                                             PhpPsiUtil.getChildByCondition(function,
                                                                                                            ParameterList.INSTANCEOF));
        // Prefills the dialog with the parameters derived from the doc comment, so the user
        // confirms the same change.
        dialog.setParameterInfos(Arrays.asList(changeInfo.getNewParameters()));

        dialog.show();
      }

      return;
    }

    // The change is applied only if the function's file and every usage file can be made writable.
    if (prepareFilesForWriting(function, usages)) {
      WriteAction.run(() -> ChangeSignatureProcessorBase.doChangeSignature(changeInfo, usages.toArray(UsageInfo.EMPTY_ARRAY)));
    }
  }

  /**
   * Runs the normal invoke on the preview copy. There isPreviewElement routes to the
   * declaration-only path, and the resulting change is shown as a diff.
   */
  @NotNull
  @Override
  public IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile psiFile) {
    invoke(project, editor, psiFile);
    return IntentionPreviewInfo.DIFF;
  }

  /**
   * Checks the declaring file first and stops at the first file that cannot be written. Each usage
   * file is checked once, and usages without an element or file are skipped.
   */
  private static boolean prepareFilesForWriting(@NotNull Function function, @NotNull Collection<UsageInfo> usages) {
    return FileModificationService.getInstance().prepareFileForWrite(function.getContainingFile()) &&
           usages.stream()
             .map(u -> u.getElement())
             .filter(Objects::nonNull)
             .map(e -> e.getContainingFile())
             .filter(Objects::nonNull)
             .distinct()
             .allMatch(f -> FileModificationService.getInstance().prepareFileForWrite(f));
  }

  /**
   * Accepts an element inside the doc comment itself, or anywhere inside a function, in which case
   * that function's doc comment is used.
   */
  private static PhpDocComment getDocComment(PsiElement element) {
    PhpDocComment docComment = PhpPsiUtil.getParentOfClass(element, false, PhpDocComment.class);

    if (docComment != null) {
      return docComment;
    }

    Function function = PhpPsiUtil.getParentOfClass(element, false, Function.class);
    if (function == null) {
      return null;
    }

    return function.getDocComment();
  }

  @Nullable
  public List<PhpParameterInfo> createParametersInfosFromDocComment(Function function) {
    final Parameter[] parameters = function.getParameters();
    final PhpDocComment comment = function.getDocComment();
    if (comment == null) return null;
    return ContainerUtil
      .map(comment.getParamTags(), phpDocParamTag -> createParameterInfo(function, parameters, phpDocParamTag));
  }

  /**
   * Keeps the function's name and visibility, and only the parameters and return type come from
   * the doc comment.
   */
  @NotNull
  public PhpChangeInfo createChangeInfo(PhpDocComment docComment, Function function, List<PhpParameterInfo> parametersInfo) {
    final PhpMethodDescriptor methodDescriptor = new PhpMethodDescriptor(function);
    final PhpDocReturnTag tag = docComment.getReturnTag();
    final String returnTypeText = getReturnTypeText(function, methodDescriptor, tag);
    return new PhpChangeInfo(methodDescriptor,
                             parametersInfo.toArray(EMPTY_ARRAY),
                             methodDescriptor.getVisibility(),
                             methodDescriptor.getName(),
                             returnTypeText,
                             null,
                             false,
                             false);
  }

  @Nullable
  protected String getReturnTypeText(Function function, PhpMethodDescriptor originalMethodDescriptor, PhpDocReturnTag tag) {
    if (tag == null) return originalMethodDescriptor.getReturnTypeText();

    PhpType newType = getReturnType(tag);
    return StringUtil.nullize(getTypeString(function, newType, PhpType.EMPTY));
  }

  /**
   * Builds the return hint from each doc type in turn. Mixed, when supported, replaces the whole
   * result. Object and static are used only where the level supports them. self and parent are
   * kept as written. Other types are resolved to global names.
   */
  @NotNull
  private static PhpType getReturnType(@NotNull PhpDocReturnTag tag) {
    List<PhpDocType> phpDocTypes = ContainerUtil.filterIsInstance(tag.getChildren(), PhpDocType.class);

    PhpType result = new PhpType();
    boolean isMixedTypeHintSupported = PhpLanguageFeature.MIXED_TYPE_HINT.isSupported(tag.getProject());
    boolean isStaticTypeHintSupported = PhpLanguageFeature.STATIC_RETURN_TYPE_HINT.isSupported(tag.getProject());
    boolean isObjectTypeHintSupported = PhpLanguageFeature.OBJECT_TYPE_HINT.isSupported(tag.getProject());

    for (PhpDocType docType : phpDocTypes) {
      if (isMixedTypeHintSupported && PhpType.intersects(docType.getType(), PhpType.MIXED)) {
        return PhpType.MIXED;
      }
      if (isObjectTypeHintSupported && PhpType.intersects(docType.getType(), PhpType.OBJECT)) {
        result.add(PhpType.OBJECT);
      }
      else if (isStaticTypeHintSupported && "static".equalsIgnoreCase(docType.getText())) {
        result.add("static");
      }
      else if ("self".equalsIgnoreCase(docType.getText()) || "parent".equalsIgnoreCase(docType.getText())) {
        result.add(docType.getText());
      }
      else {
        // Unresolved parts are dropped so that they do not end up in the hint.
        result.add(docType.getGlobalType().filterUnknown());
      }
    }

    return result;
  }
}
