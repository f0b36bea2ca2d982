/*
 * Implements the PHP side of the change-signature refactoring: it finds usages, reports a
 * method-name clash, and rewrites declarations, PhpDoc and call sites. Every rewrite builds PHP
 * source text, parses it into a temporary PSI element through PhpPsiElementFactory, and swaps that
 * in for the old element. Each usage is a PhpChangeSignatureUsageInfo subclass whose process
 * method runs a first step before the primary method is changed and a second step after it.
 * Declarations are edited in the first step, call arguments in the second, so calls are rebuilt
 * against the final parameter layout.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.changeSignature.ChangeInfo;
import com.intellij.refactoring.changeSignature.ChangeSignatureUsageProcessor;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.refactoring.rename.ResolveSnapshotProvider;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.phpdoc.PhpFunctionDocCommentUpdater;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dispatches only on PhpChangeInfo; any other ChangeInfo yields no usages, no conflicts and no
 * processing here.
 */
public class PhpChangeSignatureUsageProcessor implements ChangeSignatureUsageProcessor {
  @Override
  public UsageInfo[] findUsages(ChangeInfo info) {
    if (info instanceof PhpChangeInfo) {
      PhpChangeSignatureUsageSearcher processor = new PhpChangeSignatureUsageSearcher((PhpChangeInfo)info);
      return processor.findUsages();
    } else {
      return UsageInfo.EMPTY_ARRAY;
    }
  }

  @Nullable
  @Override
  public MultiMap<PsiElement, String> findConflicts(ChangeInfo info, Ref<UsageInfo[]> refUsages) {
    MultiMap<PsiElement, String> conflicts = new MultiMap<PsiElement, String>();
    if (info instanceof PhpChangeInfo && info.isNameChanged()) {
      Function function = ((PhpChangeInfo)info).getMethod();
      if (function instanceof Method) {
        Method method = (Method)function;
        PhpClass clazz = method.getContainingClass();
        if (clazz != null) {
          // A method with the new name in the same class becomes a conflict keyed on the method
          // being changed, with the class shown by its fully qualified name.
          if (clazz.findMethodByName(info.getNewName()) != null) {
            conflicts.putValue(method, RefactoringBundle.message("method.0.is.already.defined.in.the.1",
                                                                 info.getNewName(),
                                                                 "class " + clazz.getFQN()));
          }
        }
      }
    }
    return conflicts;
  }

  @Override
  public boolean shouldPreviewUsages(ChangeInfo changeInfo, UsageInfo[] usages) {
    return false;
  }

  @Override
  public boolean processUsage(ChangeInfo changeInfo, UsageInfo usageInfo, boolean beforeMethodChange, UsageInfo[] usages) {
    if (usageInfo instanceof PhpChangeSignatureUsageInfo && changeInfo instanceof PhpChangeInfo) {
      ((PhpChangeSignatureUsageInfo)usageInfo).process(((PhpChangeInfo)changeInfo), beforeMethodChange);
    }
    return false;
  }

  @Override
  public boolean processPrimaryMethod(ChangeInfo changeInfo) {
    if (changeInfo instanceof PhpChangeInfo && changeInfo.getLanguage().is(PhpLanguage.INSTANCE)) {
      PhpChangeInfo phpChangeInfo = (PhpChangeInfo)changeInfo;
      processFunctionDeclaration(phpChangeInfo, phpChangeInfo.getMethod());
      return true;
    }
    return false;
  }

  /**
   * Applies name, visibility and parameter edits in place. Visibility is touched only for methods,
   * because free functions have no access modifier.
   */
  private static void processFunctionDeclaration(@NotNull PhpChangeInfo changeInfo, @NotNull Function function) {
    if (changeInfo.isNameChanged()) {
      updateIdentifier(function.getProject(), function.getNameIdentifier(), changeInfo.getNewName());
    }
    if (changeInfo.isVisibilityChanged() && function instanceof Method) {
      updateMethodVisibility(changeInfo, (Method) function);
    }
    // When parameters were added, removed or reordered, the whole list is regenerated from the new
    // parameter infos; otherwise only the changed parameters are replaced one by one.
    if (changeInfo.isParameterSetOrOrderChanged()) {
      updateParameterList(changeInfo, function);
      fixPhpDoc(function);
    } else if (changeInfo.isParametersChanged()) {
      PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
      Parameter[] oldParameters = function.getParameters();
      // Position i in both arrays is taken as the same parameter, which holds because this branch
      // runs only when the set and order of parameters did not change.
      for (int i = 0; i < newParameters.length; ++i) {
        PhpParameterInfo newParameter = newParameters[i];
        Parameter oldParameter = oldParameters[i];
        if (isParameterChanged(changeInfo, newParameter)) {
          updateParameter(newParameter, oldParameter);
        }
      }
      fixPhpDoc(function);
    }
  }

  /**
   * Does nothing for functions without a doc comment. It swaps in the comment rebuilt by
   * PhpFunctionDocCommentUpdater only if the updater returns one.
   */
  private static void fixPhpDoc(@NotNull Function function) {
    PhpDocComment original = function.getDocComment();
    if (original == null) return;

    PhpDocComment newComment = PhpFunctionDocCommentUpdater.constructUpdatedComment(function.getProject(), original);
    if (newComment != null) {
      original.replace(newComment);
    }
  }

  /**
   * Rewrites the access keyword inside the existing modifier text. For example, "public static"
   * with current access "public" and new visibility "protected" becomes "protected static".
   */
  private static void updateMethodVisibility(PhpChangeInfo info, Method method) {
    PhpModifier modifier = method.getModifier();
    final String newModifiers = modifier.toString().replace(method.getAccess().toString(), info.getNewVisibility());
    PsiElement modifierList = method.getFirstPsiChild();
    if (modifierList instanceof PhpModifierList) {

      // A modifier list cannot be parsed alone, so it is parsed from a dummy class with a dummy
      // method and then lifted out. The old list is replaced only if the first child really is a
      // modifier list and parsing succeeded.
      PhpModifierList newModifierList = PhpPsiElementFactory.createFromText(method.getProject(),
                                                                            PhpModifierList.class,
                                                                            "class A {\n" + newModifiers + " function f() {}}");
      if (newModifierList != null) {
        modifierList.replace(newModifierList);
      }
    }
  }

  /**
   * Reports whether a parameter's declaration needs regenerating. An old index of -1 marks an
   * added parameter, which is always changed; otherwise pass-by-reference, name, type and
   * initializer are compared with the old values at that index.
   */
  private static boolean isParameterChanged(@NotNull PhpChangeInfo changeInfo, @NotNull PhpParameterInfo newParameter) {
    int oldIndex = newParameter.getOldIndex();
    if (oldIndex == -1) {
      return true;
    }
    if (newParameter.isPassByRef() != changeInfo.getOldParameterPassByRef(oldIndex))  {
      return true;
    }
    String newName = newParameter.getName();
    String oldName = changeInfo.getOldParameterNames(oldIndex);
    if (!StringUtil.equals(newName, oldName)) {
      return true;
    }
    String newType = newParameter.getTypeText();
    String oldType = changeInfo.getOldParameterTypes(oldIndex);
    if (!StringUtil.equals(newType, oldType)) {
      return true;
    }
    String newInitializer = newParameter.getInitializer();
    String oldInitializer = changeInfo.getOldParameterInitializers(oldIndex);
    // StringUtil.equals counts two nulls as equal, so a missing initializer on both sides is not a
    // change.
    return !StringUtil.equals(oldInitializer, newInitializer);
  }

  private static void updateIdentifier(@NotNull Project project, @Nullable PsiElement oldIdentifier, @Nullable String newName) {
    // A missing identifier, or a null or empty new name, leaves the code untouched instead of
    // producing an empty identifier.
    if (oldIdentifier == null || StringUtil.isEmpty(newName)) return;

    PsiElement newIdentifier = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.IDENTIFIER, newName);
    if (newIdentifier != null) {
      oldIdentifier.replace(newIdentifier);
    }
  }

  /**
   * Generates the parameter's source text with PhpFunctionCodeGenerator and parses it as a
   * standalone parameter element.
   */
  private static Parameter createParameter(@NotNull Project project, @NotNull PhpParameterInfo newParameter) {
    String newParameterText = PhpFunctionCodeGenerator.generateParameter(newParameter);
    return PhpPsiElementFactory.createComplexParameter(project, newParameterText);
  }

  private static void updateParameter(@NotNull PhpParameterInfo newParameter, @NotNull Parameter oldParameter) {
    Parameter newParameterElement = createParameter(oldParameter.getProject(), newParameter);
    oldParameter.replace(newParameterElement);
  }

  /**
   * The generator emits a full declaration, so a placeholder name "foo" is used only to make the
   * text parseable; just its parameter list is taken. Functions without a parameter-list child are
   * left as they are.
   */
  private static void updateParameterList(PhpChangeInfo changeInfo, Function baseMethod) {
    PsiElement parameterList = PhpPsiUtil.getChildOfType(baseMethod, PhpElementTypes.PARAMETER_LIST);
    if (parameterList != null) {
      String function = PhpFunctionCodeGenerator.DECLARATION.generate("foo", Arrays.asList(changeInfo.getNewParameters()));
      updateParameterList(function, parameterList);
    }
  }

  /**
   * Shared by declarations and call sites: the first ParameterList parsed from the given text
   * replaces the target element.
   */
  private static void updateParameterList(String parameterText, @NotNull PsiElement elementToReplace) {
    ParameterList newParameterList = PhpPsiElementFactory.createPhpPsiFromText(elementToReplace.getProject(), ParameterList.class,
                                                                               parameterText);
    elementToReplace.replace(newParameterList);
  }

  @Override
  public boolean setupDefaultValues(ChangeInfo changeInfo, Ref<UsageInfo[]> refUsages, Project project) {
    return true;
  }

  @Override
  public void registerConflictResolvers(List<ResolveSnapshotProvider.ResolveSnapshot> snapshots,
                                        @NotNull ResolveSnapshotProvider resolveSnapshotProvider,
                                        UsageInfo[] usages, ChangeInfo changeInfo) {
  }

  /**
   * Base for every PHP usage. The flag passed from processUsage selects the step, so subclasses
   * put work that must see the old signature in the first step and work that needs the new one in
   * the second.
   */
  static abstract class PhpChangeSignatureUsageInfo extends UsageInfo {
    protected PhpChangeSignatureUsageInfo(@NotNull PhpPsiElement element) {
      super(element);
    }

    public void process(PhpChangeInfo changeInfo, boolean beforeMethodChange) {
      if (beforeMethodChange) {
        firstStepProcess(changeInfo);
      } else {
        secondStepProcess(changeInfo);
      }
    }

    protected abstract void firstStepProcess(PhpChangeInfo changeInfo);

    protected abstract void secondStepProcess(PhpChangeInfo changeInfo);
  }

  /**
   * Usage standing for the goal function's own declaration; its first step applies the same
   * rewrite as processPrimaryMethod.
   */
  public static class FunctionDeclarationUsageInfo extends PhpChangeSignatureUsageInfo {
    public FunctionDeclarationUsageInfo(@NotNull Function function) {
      super(function);
    }

    @Override
    protected void firstStepProcess(PhpChangeInfo changeInfo) {
      PsiElement element = getElement();
      assert (element instanceof Function);
      processFunctionDeclaration(changeInfo, (Function)element);
    }

    @Override
    protected void secondStepProcess(PhpChangeInfo changeInfo) {
      if (changeInfo.isInitializeProperties()) {
        PsiElement element = getElement();
        assert (element instanceof Method);
        PhpClass clazz = ((Method)element).getContainingClass();
        assert (clazz != null);
        if (clazz != null) {
          Parameter[] parameters = ((Method)element).getParameters();
          PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
          ArrayList<Parameter> toInitialize = new ArrayList<Parameter>();
          for (int i = 0; i < newParameters.length; ++i) {
            if (newParameters[i].getOldIndex() == -1) {
              toInitialize.add(parameters[i]);
            }
          }
          PhpRefactoringUtil.initializeFieldsByParameters(clazz, toInitialize);
        }
      }
    }
  }

  /**
   * Declaration usage that also renames parameter references inside the body before the
   * declaration itself is rewritten.
   */
  public static class FunctionBodyUsageInfo extends FunctionDeclarationUsageInfo {
    /**
     * Maps each old parameter position to its new name; an empty string means that old parameter
     * has no successor and is not renamed.
     */
    private final String[] newNames;

    /**
     * Built from the parameter count at construction time. For example, with old ($a, $b) and new
     * infos [c from old index 1, x added], newNames is ["", "c"], so only $b is renamed to $c.
     */
    public FunctionBodyUsageInfo(@NotNull Function function, @NotNull PhpChangeInfo changeInfo) {
      super(function);
      PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
      int oldParametersCount = function.getParameters().length;
      newNames = new String[oldParametersCount];
      Arrays.fill(newNames, "");
      for (PhpParameterInfo parameterInfo : newParameters) {
        int index = parameterInfo.getOldIndex();
        // Old indexes outside the old count are ignored, so a stale index cannot overrun the
        // array.
        if (index != -1 && index < oldParametersCount) {
          newNames[index] = parameterInfo.getName();
        }
      }
    }

    @Override
    protected void firstStepProcess(PhpChangeInfo changeInfo) {
      PsiElement element = getElement();
      if (element instanceof Function) {
        Parameter[] parameters = ((Function)element).getParameters();
        // The name map was sized from the old parameters, so the declaration must still have the
        // same number of parameters when this step runs.
        assert parameters.length == newNames.length;
        for (int i = 0; i < parameters.length; ++i) {
          Parameter parameter = parameters[i];
          if (!StringUtil.isEmpty(newNames[i])) {
            List<UsageInfo> list = new ArrayList<UsageInfo>();
            // References are collected within the parameter's use scope, and the declaration
            // itself is left out of the list passed to the rename processor.
            for (PsiReference reference : ReferencesSearch.search(parameter, parameter.getUseScope()).findAll()) {
              if (reference.getElement() != parameter) {
                list.add(new UsageInfo(reference));
              }
            }
            renameParameter(parameter, newNames[i], list.toArray(new UsageInfo[list.size()]));
          }
        }
        // The rename runs first, while the old Parameter elements and their references still
        // exist; the inherited step then replaces the declaration.
        super.firstStepProcess(changeInfo);
      }
    }

    /**
     * Uses the language's standard rename processor for the parameter, with a listener that
     * ignores events.
     */
    private static void renameParameter(Parameter parameter, String newName, UsageInfo[] infos) {
      RenamePsiElementProcessor processor = RenamePsiElementProcessor.forElement(parameter);
      processor.renameElement(parameter, newName, infos, RefactoringElementListener.DEAF);
    }
  }

  /**
   * A call site of the changed function. The flags are fixed at construction from the enclosing
   * function, before any rewriting moves elements.
   */
  public static class FunctionCallUsageInfo extends PhpChangeSignatureUsageInfo {
    /**
     * True when the call sits inside a function that the change is propagated to, so that caller
     * can pass its own newly added parameters along.
     */
    private final boolean isCalledFromPropagatedMethod;
    /**
     * True when the call sits inside the goal function itself, for example a recursive call, so
     * the new parameter's own variable can be passed.
     */
    private final boolean isCalledFromGoalMethod;
    /**
     * Number taken from the change info at construction; used to locate forwarded parameters in a
     * propagated caller's parameter list.
     */
    private final int myNewParametersCount;

    public FunctionCallUsageInfo(@NotNull ParameterListOwner parameterOwner, @NotNull PhpChangeInfo changeInfo) {
      super(parameterOwner);
      Function parent = getParentFunction();
      isCalledFromPropagatedMethod = parent != null && changeInfo.isFunctionToPropagation(parent);
      isCalledFromGoalMethod = PhpChangeSignatureUsageSearcher.isReferenceFromGoalMethod(parent, changeInfo.getMethod());
      myNewParametersCount = changeInfo.getNewParametersCount();
    }

    @Override
    protected void firstStepProcess(PhpChangeInfo changeInfo) {
    }

    @Override
    protected void secondStepProcess(PhpChangeInfo changeInfo) {
      PsiElement element = getElement();
      assert (element instanceof ParameterListOwner);
      processUsages(changeInfo, (ParameterListOwner)element);
    }

    /**
     * Renames the call's identifier, then rebuilds the argument list only if parameters were
     * added, removed or reordered or an initializer changed.
     */
    private void processUsages(PhpChangeInfo changeInfo, ParameterListOwner function) {
      if (changeInfo.isNameChanged()) {
        updateIdentifier(function.getProject(), PhpPsiUtil.getChildOfType(function, PhpTokenTypes.IDENTIFIER), changeInfo.getNewName());
      }
      ParameterList parameterList = function.getParameterList();
      if (parameterList != null) {
        if (changeInfo.isParameterSetOrOrderChanged() || changeInfo.isParameterInitializerChanged()) {
          StringBuilder builder = new StringBuilder("foo(");
          PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
          PsiElement[] oldParameters = parameterList.getParameters();
          Parameter[] parentParameters = getParentParameterList();
          // Counts added parameters seen so far, so each added parameter can pick its matching
          // forwarded variable in a propagated caller.
          int newParameterIndex = 0;
          for (int i = 0; i < newParameters.length; ++i) {
            PhpParameterInfo newParameter = newParameters[i];
            int oldIndex = newParameter.getOldIndex();
            String parameterContent;
            if (oldIndex == -1) {
              parameterContent = getNewParameterContent(newParameter, parentParameters, newParameterIndex);
              newParameterIndex++;
            } else {
              parameterContent = getOldParameterContent(newParameter, oldParameters, oldIndex);
            }
            // When a slot has no value and no initializer, a single space is emitted so the
            // position still gets a separator.
            if (StringUtil.isEmpty(parameterContent) && StringUtil.isEmpty(newParameter.getInitializer())) {
              parameterContent = " ";
            }
            appendParameterContent(parameterContent, i, builder);
          }
          // Arguments beyond the old parameter count, such as extra arguments passed to the call,
          // are appended after the new ones in their original order.
          for (int i = changeInfo.getOldParametersCount(); i < oldParameters.length; ++i) {
            appendParameterContent(oldParameters[i].getText(), i + newParameters.length, builder);
          }
          // The argument text is wrapped as "foo(...);" purely so it parses as a call and its
          // parameter list can be lifted out.
          builder.append(");");
          updateParameterList(builder.toString(), parameterList);
        }
      }
    }

    /**
     * Null or empty content adds nothing, not even a separator; otherwise ", " goes before every
     * entry except index 0.
     */
    private static void appendParameterContent(@Nullable String parameterContent, int index, StringBuilder builder) {
      if (StringUtil.isNotEmpty(parameterContent)) {
        if (index > 0) {
          builder.append(", ");
        }
        builder.append(parameterContent);
      }
    }

    /**
     * Uses the argument the call already passed at the old position. If the call passed fewer
     * arguments, an empty string is returned when an initializer exists, otherwise the parameter's
     * default value.
     */
    @Nullable
    protected static String getOldParameterContent(@NotNull PhpParameterInfo newParameter,
                                            @NotNull PsiElement[] oldParameters,
                                            int oldIndex) {
      if (oldIndex < oldParameters.length) {
        return oldParameters[oldIndex].getText();
      }
      return StringUtil.isNotEmpty(newParameter.getInitializer()) ? "" : newParameter.getDefaultValue();
    }

    /**
     * Picks the argument text for an added parameter: the parameter's own variable inside the goal
     * function, a forwarded parent variable inside a propagated caller, or the default value.
     */
    @Nullable
    protected String getNewParameterContent(@NotNull PhpParameterInfo newParameter, @Nullable Parameter[] parentParameters,
                                                   int newParameterIndex) {
      if (isCalledFromGoalMethod) {
        return "$" + newParameter.getName();
      }
      if (isCalledFromPropagatedMethod && parentParameters != null) {
        // Counts back from the end of the caller's list. For example, a caller with 4 parameters,
        // newParameterIndex 0 and myNewParametersCount 2 gives index 2, so the caller's third
        // parameter is passed; an index out of range falls back to the default value.
        int index = parentParameters.length + newParameterIndex - myNewParametersCount;
        return index >= 0 && index < parentParameters.length ? "$" + parentParameters[index].getName() : newParameter.getDefaultValue();
      }
      return newParameter.getDefaultValue();
    }

    @Nullable
    private Function getParentFunction() {
      PsiElement element = getElement();
      PsiElement parent = element == null ? null : PhpPsiUtil.getParentByCondition(element, true, Function.INSTANCEOF);
      return parent instanceof Function ? (Function)parent : null;
    }

    @Nullable
    protected Parameter[] getParentParameterList() {
      Function function = getParentFunction();
      return function == null ? null : function.getParameters();
    }
  }

  /**
   * Declaration of a function the change is propagated to. It gains every added parameter at the
   * end of its list and keeps its existing parameters.
   */
  public static class FunctionPropagationDeclarationUsageInfo extends PhpChangeSignatureUsageInfo {

    protected FunctionPropagationDeclarationUsageInfo(@NotNull Function function) {
      super(function);
    }

    @Override
    protected void firstStepProcess(PhpChangeInfo changeInfo) {
      PsiElement element = getElement();
      assert (element instanceof Function);
      boolean parameterWasAdded = false;
      PsiElement parameterList = PhpPsiUtil.getChildOfType(element, PhpElementTypes.PARAMETER_LIST);
      // The set starts with the function's current parameter names and is used to detect name
      // clashes for the parameters being appended.
      Set<String> parameterNames = fillParameterNames((Function)element);
      for (PhpParameterInfo parameterInfo : changeInfo.getNewParameters()) {
        if (parameterInfo.getOldIndex() == -1) {
          Parameter parameter = createParameterWithNameConflictResolve(getProject(), parameterNames, parameterInfo);
          addParameter(parameterList, parameter);
          parameterWasAdded = true;
        }
      }
      // PhpDoc is rebuilt only when at least one parameter was actually appended.
      if (parameterWasAdded) {
        fixPhpDoc((Function)element);
      }
    }

    private static Set<String> fillParameterNames(Function function) {
      Set<String> parameterNames = new THashSet<String>();
      Parameter[] parameters = function.getParameters();
      for (Parameter parameter : parameters) {
        parameterNames.add(parameter.getName());
      }
      return parameterNames;
    }

    /**
     * Uses the requested name when no current parameter has it; otherwise builds a parameter under
     * a suffixed name and records that name in the set.
     */
    private static Parameter createParameterWithNameConflictResolve(@NotNull Project project,
                                                                    @NotNull Set<String> parameterNames,
                                                                    @NotNull PhpParameterInfo parameterInfo) {
      if (!parameterNames.contains(parameterInfo.getName())) {
        return createParameter(project, parameterInfo);
      } else {
        PhpParameterInfo newParameter = getSuggestedNames(parameterInfo, parameterNames);
        parameterNames.add(newParameter.getName());
        return createParameter(project, newParameter);
      }
    }

    /**
     * Appends 1, 2, 3 and so on until the name is free; for example, with $x and $x1 taken, $x
     * becomes $x2. The other attributes are copied unchanged.
     */
    private static PhpParameterInfo getSuggestedNames(@NotNull PhpParameterInfo oldParameter, @NotNull Set<String> parameterNames) {
      int addSuffix = 1;
      String oldName = oldParameter.getName();
      String newName = oldName + addSuffix;
      while (parameterNames.contains(newName)) {
        addSuffix++;
        newName = oldName + addSuffix;
      }
      return new PhpParameterInfo(oldParameter.getOldIndex(), newName, oldParameter.getTypeText(), oldParameter.getDefaultValue(),
                               oldParameter.getInitializer(), oldParameter.isPassByRef());
    }

    /**
     * A null parameter adds nothing. In an empty list it is added as is; otherwise the parameter
     * and then the comma are both inserted after the old last child, so the comma ends up between
     * them.
     */
    private static void addParameter(PsiElement parameterList, @Nullable Parameter parameter) {
      if (parameter == null) return;
      final PsiElement lastChild = parameterList.getLastChild();
      if (lastChild == null) {
        parameterList.add(parameter);
      }else {
        final PsiElement comma = PhpPsiElementFactory.createComma(parameterList.getProject());
        parameterList.addAfter(parameter, lastChild);
        parameterList.addAfter(comma, lastChild);
      }
    }

    @Override
    protected void secondStepProcess(PhpChangeInfo changeInfo) {
    }
  }

  /**
   * Call made inside a propagated function. Existing arguments are kept and forwarded values for
   * the added parameters are appended.
   */
  public static class FunctionPropagationCallUsageInfo extends FunctionCallUsageInfo {

    public FunctionPropagationCallUsageInfo(@NotNull ParameterListOwner parameterOwner, @NotNull PhpChangeInfo changeInfo) {
      super(parameterOwner, changeInfo);
    }

    @Override
    protected void firstStepProcess(PhpChangeInfo changeInfo) {
    }

    @Override
    protected void secondStepProcess(PhpChangeInfo changeInfo) {
      PsiElement element = getElement();
      assert (element instanceof ParameterListOwner);
      ParameterList parameterList = ((ParameterListOwner)element).getParameterList();
      if (parameterList == null) return;

      // Existing arguments are copied verbatim, joined by commas, into a parseable "foo(...);"
      // wrapper.
      StringBuilder builder = new StringBuilder("foo(");
      PsiElement[] parameters = parameterList.getParameters();
      int oldParametersLength = parameters.length;
      for (int i = 0; i < oldParametersLength; ++i) {
        PsiElement parameter = parameters[i];
        if (i > 0) {
          builder.append(",");
        }
        builder.append(parameter.getText());
      }
      // Advances only when an argument is actually emitted, so skipped added parameters do not
      // shift which parent parameter is forwarded next.
      int curIndex = 0;
      Parameter[] parentParameters = getParentParameterList();
      PhpParameterInfo[] parameters1 = changeInfo.getNewParameters();
      for (PhpParameterInfo parameterInfo : parameters1) {
        if (parameterInfo.getOldIndex() == -1) {
          String parameterContent = getNewParameterContent(parameterInfo, parentParameters, curIndex);
          if (StringUtil.isNotEmpty(parameterContent)) {
            // A comma is needed whenever any argument, old or newly appended, already precedes
            // this one.
            if (curIndex + oldParametersLength > 0) {
              builder.append(",");
            }
            builder.append(parameterContent);
            curIndex++;
          }
        }
      }
      builder.append(");");
      updateParameterList(builder.toString(), parameterList);
    }
  }
}
