/*
 * Applies a PHP change-signature refactoring to the primary function, to the functions the change
 * propagates to, and to their call sites. findUsages hands the search to
 * PhpChangeSignatureUsageSearcher, and findConflicts reports method-name clashes. processUsage
 * forwards each usage's beforeMethodChange flag to PhpChangeSignatureUsageInfo.process, which runs
 * either the first or the second step of that usage. Edits are made by generating PHP text, such
 * as a dummy "foo(...)" call or a dummy class, parsing it with PhpPsiElementFactory and replacing
 * the old PSI element. Every step reads the shared PhpChangeInfo, where each new parameter points
 * at its old position through getOldIndex, and -1 marks an added parameter.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.diagnostic.Logger;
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
 * Connects PHP change infos to the platform's change-signature flow; change infos of other types
 * are ignored or answered with neutral values.
 */
public class PhpChangeSignatureUsageProcessor implements ChangeSignatureUsageProcessor {

    /**
     * Used only to warn when the declaration's parameter count no longer matches the expected
     * count.
     */
    private static final Logger LOG = Logger.getInstance("com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureUsageProcessor");

    /**
     * Returns an empty array for any change info that is not a PhpChangeInfo.
     */
    @Override
    public UsageInfo[] findUsages(ChangeInfo info) {
        if (info instanceof PhpChangeInfo) {
            return new PhpChangeSignatureUsageSearcher((PhpChangeInfo)info).findUsages();
        }
        return UsageInfo.EMPTY_ARRAY;
    }

    /**
     * Checks only one conflict: a renamed method whose containing class already finds a method
     * under the new name. Functions outside a class, and changes that keep the name, give an empty
     * map rather than null.
     */
    @Nullable
    @Override
    public MultiMap<PsiElement, String> findConflicts(ChangeInfo info, Ref<UsageInfo[]> refUsages) {
        MultiMap<PsiElement, String> conflicts = new MultiMap<PsiElement, String>();
        if (info instanceof PhpChangeInfo && info.isNameChanged()) {
            Function function = ((PhpChangeInfo)info).getMethod();
            if (function instanceof Method) {
                Method method = (Method)function;
                PhpClass clazz = method.getContainingClass();
                if (clazz != null && clazz.findMethodByName(info.getNewName()) != null) {
                    conflicts.putValue(method, RefactoringBundle.message("method.0.is.already.defined.in.the.1", info.getNewName(), "class " + clazz.getFQN()));
                }
            }
        }
        return conflicts;
    }

    /**
     * Returns false in every case, including after the usage has been processed.
     */
    @Override
    public boolean processUsage(ChangeInfo changeInfo, UsageInfo usageInfo, boolean beforeMethodChange, UsageInfo[] usages) {
        if (usageInfo instanceof PhpChangeSignatureUsageInfo && changeInfo instanceof PhpChangeInfo) {
            ((PhpChangeSignatureUsageInfo)usageInfo).process((PhpChangeInfo)changeInfo, beforeMethodChange);
        }
        return false;
    }

    /**
     * Returns true only when the change is a PhpChangeInfo in the PHP language, and only then is
     * the declaration rewritten.
     */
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
     * Rewrites one declaration in a fixed order: name, then visibility, then parameters, then
     * PHPDoc. The primary function and each FunctionDeclarationUsageInfo both use this routine.
     */
    private static void processFunctionDeclaration(@NotNull PhpChangeInfo changeInfo, @NotNull Function function) {
        if (changeInfo.isNameChanged()) {
            updateIdentifier(function.getProject(), function.getNameIdentifier(), changeInfo.getNewName());
        }
        if (changeInfo.isVisibilityChanged() && function instanceof Method) {
            updateMethodVisibility(changeInfo, (Method)function);
        }
        // A change to the parameter set or order regenerates the whole parameter list. Otherwise
        // each changed parameter is replaced in place.
        if (changeInfo.isParameterSetOrOrderChanged()) {
            updateParameterList(changeInfo, function);
            // Passing true only for the primary function lets fixPhpDoc rewrite its comment even
            // if that comment has an inheritDoc tag.
            fixPhpDoc(function, changeInfo.getMethod() == function);
        }
        else if (changeInfo.isParametersChanged()) {
            PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
            Parameter[] oldParameters = function.getParameters();
            // With no set or order change, new parameter i stands for old parameter i, so the two
            // arrays must be the same length. On a mismatch nothing is replaced and only a warning
            // is logged, but the PHPDoc is still updated.
            if (oldParameters.length == newParameters.length) {
                for (int i = 0; i < newParameters.length; i++) {
                    PhpParameterInfo newParameter = newParameters[i];
                    Parameter oldParameter = oldParameters[i];
                    if (isParameterChanged(changeInfo, newParameter)) {
                        updateParameter(newParameter, oldParameter);
                    }
                }
            } else {
                LOG.warn("Function parameter list was modified externally, length: " +
                         oldParameters.length + ", expected length: " + newParameters.length);
            }
            fixPhpDoc(function, changeInfo.getMethod() == function);
        }
    }

    /**
     * Public so that propagated declarations can refresh their PHPDoc with isMainMethod set to
     * false.
     */
    public static void fixPhpDoc(@NotNull Function function, boolean isMainMethod) {
        PhpDocComment original = function.getDocComment();
        // Functions without a doc comment are left alone; a non-primary function keeps its {@inheritDoc} comment
        if (original == null || (!isMainMethod && original.hasInheritDocTag())) {
            return;
        }
        // The updater rebuilds the comment from the function's current signature, so this must run
        // after the parameters have been rewritten. When the updater returns null the original
        // comment stays.
        PhpDocComment newComment = new PhpFunctionDocCommentUpdater(function.getProject(), original).constructUpdatedComment();
        if (newComment != null) {
            original.replace(newComment);
        }
    }

    /**
     * Swaps the access keyword inside the full modifier text. For example, "public static" with
     * access "public" and new visibility "protected" becomes "protected static". That text is
     * parsed inside a dummy class "class A { protected static function f() {}}" and the modifier
     * list taken from it replaces the method's own.
     */
    private static void updateMethodVisibility(PhpChangeInfo info, Method method) {
        PhpModifier modifier = method.getModifier();
        String newModifiers = modifier.toString().replace(method.getAccess().toString(), info.getNewVisibility());
        PsiElement modifierList = method.getFirstPsiChild();
        // The method is changed only when its first PSI child is a modifier list.
        if (modifierList instanceof PhpModifierList) {
            PhpModifierList newModifierList =
                PhpPsiElementFactory.createFromText(method.getProject(), PhpModifierList.class, "class A {\n" + newModifiers + " function f() {}}");
            if (newModifierList != null) {
                modifierList.replace(newModifierList);
            }
        }
    }

    /**
     * Tells whether a parameter's declaration must be regenerated. An added parameter (old index
     * -1) always counts as changed. A kept parameter counts as changed if its by-reference flag,
     * variadic flag, name, type text or initializer differs from the value stored in the change
     * info for its old index.
     */
    private static boolean isParameterChanged(@NotNull PhpChangeInfo changeInfo, @NotNull PhpParameterInfo newParameter) {
        int oldIndex = newParameter.getOldIndex();
        if (oldIndex == -1) {
            return true;
        }
        if (newParameter.isPassByRef() != changeInfo.getOldParameterPassByRef(oldIndex)) {
            return true;
        }
        if (newParameter.isVariadic() != changeInfo.getOldParameterVariadic(oldIndex)) {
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
        if (!StringUtil.equals(oldInitializer, newInitializer)) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing when there is no identifier element or the new name is empty. Otherwise it
     * parses the name as a single IDENTIFIER token and swaps it in.
     */
    private static void updateIdentifier(@NotNull Project project, @Nullable PsiElement oldIdentifier, @Nullable String newName) {
        if (oldIdentifier == null || StringUtil.isEmpty(newName)) return;
        PsiElement newIdentifier = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.IDENTIFIER, newName);
        if(newIdentifier != null) {
            oldIdentifier.replace(newIdentifier);
        }
    }

    /**
     * Builds the parameter's source text with PhpFunctionCodeGenerator, then parses it into a
     * standalone Parameter element.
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
     * Generates a complete dummy declaration named "foo" with the new parameters. Only its
     * parameter list is kept, so the dummy name never reaches the code. Declarations without a
     * PARAMETER_LIST child are left untouched.
     */
    private static void updateParameterList(PhpChangeInfo changeInfo, Function baseMethod) {
        PsiElement parameterList = PhpPsiUtil.getChildOfType(baseMethod, PhpElementTypes.PARAMETER_LIST);
        if (parameterList != null) {
            String function = PhpFunctionCodeGenerator.DECLARATION.generate("foo", Arrays.asList(changeInfo.getNewParameters()));
            updateParameterList(function, parameterList);
        }
    }

    /**
     * Parses the first ParameterList found in the given text. The same helper serves declarations
     * ("function foo(...)") and calls ("foo(...);").
     */
    private static void updateParameterList(String parameterText, @NotNull PsiElement elementToReplace) {
        ParameterList newParameterList = PhpPsiElementFactory.createPhpPsiFromText(elementToReplace.getProject(), ParameterList.class, parameterText);
        elementToReplace.replace(newParameterList);
    }

    /**
     * Usages are never shown for preview.
     */
    @Override
    public boolean shouldPreviewUsages(ChangeInfo changeInfo, UsageInfo[] usages) {
        return false;
    }

    /**
     * Reports success without asking for any default values.
     */
    @Override
    public boolean setupDefaultValues(ChangeInfo changeInfo, Ref<UsageInfo[]> refUsages, Project project) {
        return true;
    }

    /**
     * Registers no resolvers, so no resolve snapshots are taken.
     */
    @Override
    public void registerConflictResolvers(List<ResolveSnapshotProvider.ResolveSnapshot> snapshots,
                                          @NotNull ResolveSnapshotProvider resolveSnapshotProvider,
                                          UsageInfo[] usages,
                                          ChangeInfo changeInfo) {
    }

    /**
     * Base class for every PHP usage. Subclasses split their work into a first step, run while the
     * primary declaration is unchanged, and a second step, run after it has changed.
     */
    public abstract static class PhpChangeSignatureUsageInfo extends UsageInfo {
        protected PhpChangeSignatureUsageInfo(@NotNull PhpPsiElement element) {
            super(element);
        }

        public void process(PhpChangeInfo changeInfo, boolean beforeMethodChange) {
            if (beforeMethodChange) {
                firstStepProcess(changeInfo);
            }
            else {
                secondStepProcess(changeInfo);
            }
        }

        protected abstract void firstStepProcess(PhpChangeInfo changeInfo);

        protected abstract void secondStepProcess(PhpChangeInfo changeInfo);
    }

    /**
     * Rewrites a call or other parameter-list owner that uses the changed function. The context
     * flags and the count are computed at construction, before any PSI is edited.
     */
    public static class FunctionCallUsageInfo extends PhpChangeSignatureUsageInfo {
        private final boolean isCalledFromPropagatedMethod;
        private final boolean isCalledFromGoalMethod;
        /**
         * Holds the change info's getNewParametersCount value; getNewParameterContent subtracts it
         * to find a parent parameter.
         */
        private final int myNewParametersCount;

        public FunctionCallUsageInfo(@NotNull ParameterListOwner parameterOwner, @NotNull PhpChangeInfo changeInfo) {
            super(parameterOwner);
            Function parent = getParentFunction();
            isCalledFromPropagatedMethod = (parent != null && changeInfo.isFunctionToPropagation(parent));
            isCalledFromGoalMethod = PhpChangeSignatureUsageSearcher.isReferenceFromGoalMethod(parent, changeInfo.getMethod());
            myNewParametersCount = changeInfo.getNewParametersCount();
        }

        @Override
        protected void firstStepProcess(PhpChangeInfo changeInfo) {}

        /**
         * Call sites are edited only in the second step, after the declarations have been
         * rewritten.
         */
        @Override
        protected void secondStepProcess(PhpChangeInfo changeInfo) {
            PsiElement element = getElement();
            assert element instanceof ParameterListOwner;
            processUsages(changeInfo, (ParameterListOwner)element);
        }

        /**
         * Renames the call's IDENTIFIER child, then rebuilds the arguments as text "foo(a, b);" in
         * the new parameter order. It rebuilds only when the parameter set, order or an
         * initializer changed. Calls without a parameter list keep only the rename.
         */
        private void processUsages(PhpChangeInfo changeInfo, ParameterListOwner function) {
            if (changeInfo.isNameChanged()) {
                PsiElement identifier = PhpPsiUtil.getChildOfType(function, PhpTokenTypes.IDENTIFIER);
                updateIdentifier(function.getProject(), identifier, changeInfo.getNewName());
            }
            ParameterList parameterList = function.getParameterList();
            if (parameterList == null) {
                return;
            }
            if (changeInfo.isParameterSetOrOrderChanged() || changeInfo.isParameterInitializerChanged()) {
                StringBuilder builder = new StringBuilder("foo(");
                PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
                PsiElement[] oldParameters = parameterList.getParameters();
                Parameter[] parentParameters = getParentParameterList();
                // Counts only added parameters, so each added parameter gets a distinct offset
                // into the enclosing function's parameters.
                int newParameterIndex = 0;
                for (int i = 0; i < newParameters.length; i++) {
                    PhpParameterInfo newParameter = newParameters[i];
                    String parameterContent;
                    int oldIndex = newParameter.getOldIndex();
                    if (oldIndex == -1) {
                        parameterContent = getNewParameterContent(newParameter, parentParameters, newParameterIndex);
                        newParameterIndex++;
                    }
                    else {
                        parameterContent = getOldParameterContent(newParameter, oldParameters, oldIndex);
                    }
                    // A slot that has no argument and no initializer becomes a single space
                    // instead of being skipped. This keeps a position, so the arguments after it
                    // do not shift left.
                    if (StringUtil.isEmpty(parameterContent) && StringUtil.isEmpty(newParameter.getInitializer())) {
                        parameterContent = " ";
                    }
                    appendParameterContent(parameterContent, i, builder);
                }
                // Extra arguments beyond the old declared count are kept, appended after the new
                // ones. For example, old f($a, ...$r) called as f(1, 2, 3) has old count 2, so "3"
                // is copied. They are dropped only when the old last parameter was variadic and
                // the new last one is not.
                boolean wasVariadic = changeInfo.getOldParametersCount() > 0 &&
                                      changeInfo.getOldParameterVariadic(changeInfo.getOldParametersCount() - 1);
                boolean isVariadic = newParameters.length > 0 && newParameters[newParameters.length - 1].isVariadic();
                if (!wasVariadic || isVariadic) {
                    for (int i = changeInfo.getOldParametersCount(); i < oldParameters.length; i++) {
                        appendParameterContent(oldParameters[i].getText(), i + newParameters.length, builder);
                    }
                }
                builder.append(");");
                updateParameterList(builder.toString(), parameterList);
            }
        }

        /**
         * Null or empty content adds nothing, not even a separator. Any index above zero is
         * preceded by ", ".
         */
        public static void appendParameterContent(@Nullable String parameterContent, int index, StringBuilder builder) {
            if (StringUtil.isNotEmpty(parameterContent)) {
                if (index > 0) {
                    builder.append(", ");
                }
                builder.append(parameterContent);
            }
        }

        /**
         * Returns the call's own argument at the old position if the call supplied one. Otherwise
         * it returns an empty string when the parameter has an initializer, which omits the
         * argument, and the parameter's default value when it has none.
         */
        @Nullable
        protected static String getOldParameterContent(@NotNull PhpParameterInfo newParameter, @NotNull PsiElement[] oldParameters, int oldIndex) {
            if (oldIndex < oldParameters.length) {
                return oldParameters[oldIndex].getText();
            }
            return StringUtil.isNotEmpty(newParameter.getInitializer()) ? "" : newParameter.getDefaultValue();
        }

        /**
         * Chooses what to pass for an added parameter. A call inside the goal method passes "$"
         * plus the new parameter's name. A call inside a propagated function uses one of that
         * function's parameters. In every other case it falls back to the default value, which may
         * be null and then adds nothing.
         */
        @Nullable
        protected String getNewParameterContent(@NotNull PhpParameterInfo newParameter, @Nullable Parameter[] parentParameters, int newParameterIndex) {
            if (isCalledFromGoalMethod) {
                return "$" + newParameter.getName();
            }
            if (isCalledFromPropagatedMethod && parentParameters != null) {
                // For example, with 4 parent parameters, myNewParametersCount 2 and
                // newParameterIndex 0, the index is 2, so the third parent parameter's name is
                // passed. Index 1 picks the fourth. An index outside the parent's range falls back
                // to the default value.
                int index = parentParameters.length + newParameterIndex - myNewParametersCount;
                return index >= 0 && index < parentParameters.length ? "$" + parentParameters[index].getName() : newParameter.getDefaultValue();
            }
            return newParameter.getDefaultValue();
        }

        /**
         * Returns null when the element is gone or no enclosing Function is found.
         */
        @Nullable
        private Function getParentFunction() {
            PsiElement element = getElement();
            PsiElement parent = element == null ? null : PhpPsiUtil.getParentByCondition(element, true, Function.INSTANCEOF);
            return parent instanceof Function ? (Function)parent : null;
        }

        /**
         * Returns null when there is no enclosing function, which tells getNewParameterContent to
         * skip the propagated lookup.
         */
        @Nullable
        protected Parameter[] getParentParameterList() {
            Function function = getParentFunction();
            return function == null ? null : function.getParameters();
        }
    }

    /**
     * A declaration usage that also renames, inside the body, the references to each kept
     * parameter, before the declaration itself is rewritten.
     */
    public static class FunctionBodyUsageInfo extends FunctionDeclarationUsageInfo {
        /**
         * Holds the target name for each old parameter, by old position. An empty string means
         * that parameter gets no rename.
         */
        private final String[] newNames;

        /**
         * For example, old ($a, $b) with new parameters [old index 1 named "y", added] gives ["",
         * "y"]. Then $b's references become $y, and $a, which was removed, is left alone.
         */
        public FunctionBodyUsageInfo(@NotNull Function function, @NotNull PhpChangeInfo changeInfo) {
            super(function);
            PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
            int oldParametersCount = function.getParameters().length;
            newNames = new String[oldParametersCount];
            Arrays.fill(newNames, "");
            for (PhpParameterInfo parameterInfo : newParameters) {
                int index = parameterInfo.getOldIndex();
                if (index != -1 && index < oldParametersCount) {
                    newNames[index] = parameterInfo.getName();
                }
            }
        }

        @Override
        protected void firstStepProcess(PhpChangeInfo changeInfo) {
            PsiElement element = getElement();
            if (!(element instanceof Function)) {
                return;
            }
            Parameter[] parameters = ((Function)element).getParameters();
            // newNames was sized from the parameter count at construction, so the count must not
            // change before this step runs.
            assert parameters.length == newNames.length;
            for (int i = 0; i < parameters.length; i++) {
                Parameter parameter = parameters[i];
                if (!StringUtil.isEmpty(newNames[i])) {
                    List<UsageInfo> list = new ArrayList<UsageInfo>();
                    // The search excludes the parameter itself, so only body references are passed
                    // to the rename; the declaration is rewritten later by the super call.
                    for (PsiReference reference : ReferencesSearch.search(parameter, parameter.getUseScope()).findAll()) {
                        if (reference.getElement() != parameter) {
                            list.add(new UsageInfo(reference));
                        }
                    }
                    renameParameter(parameter, newNames[i], list.toArray(new UsageInfo[list.size()]));
                }
            }
            // The renames must come first: the super call replaces the parameter elements, and the
            // search above needs the old ones.
            super.firstStepProcess(changeInfo);
        }

        /**
         * Uses the rename processor registered for the parameter element. The DEAF listener means
         * no element listener hears about the rename.
         */
        private static void renameParameter(Parameter parameter, String newName, UsageInfo[] infos) {
            RenamePsiElementProcessor processor = RenamePsiElementProcessor.forElement(parameter);
            processor.renameElement(parameter, newName, infos, RefactoringElementListener.DEAF);
        }
    }

    /**
     * A declaration other than the primary one, such as an overriding or implementing method. Its
     * first step applies the same declaration rewrite as the primary function.
     */
    public static class FunctionDeclarationUsageInfo extends PhpChangeSignatureUsageInfo {

        public FunctionDeclarationUsageInfo(@NotNull Function function) {
            super(function);
        }

        @Override
        protected void firstStepProcess(PhpChangeInfo changeInfo) {
            PsiElement element = getElement();
            assert element instanceof Function: "Expected to get function, get " + (element == null? "null" : element.getClass()) + " instead";
            processFunctionDeclaration(changeInfo, (Function)element);
        }

        /**
         * When properties are to be initialized, this runs after the declaration rewrite, so
         * parameter i of the method matches new parameter i. Each added parameter (old index -1)
         * is collected and passed to PhpRefactoringUtil to initialize the class's fields. The
         * option is expected only for methods, as the assertion requires.
         */
        @Override
        protected void secondStepProcess(PhpChangeInfo changeInfo) {
            if (changeInfo.isInitializeProperties()) {
                PsiElement element = getElement();
                assert element instanceof Method;
                PhpClass clazz = ((Method)element).getContainingClass();
                if (clazz != null) {
                    Parameter[] parameters = ((Method)element).getParameters();
                    PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
                    ArrayList<Parameter> toInitialize = new ArrayList<Parameter>();
                    for (int i = 0; i < newParameters.length; i++) {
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
     * Rewrites calls to a function that the new parameters propagate to. Unlike a goal call, it
     * keeps every existing argument as written and appends content only for the added parameters.
     */
    public static class FunctionPropagationCallUsageInfo extends FunctionCallUsageInfo {

        public FunctionPropagationCallUsageInfo(@NotNull ParameterListOwner parameterOwner, @NotNull PhpChangeInfo changeInfo) {
            super(parameterOwner, changeInfo);
        }

        @Override
        protected void firstStepProcess(PhpChangeInfo changeInfo) {}

        @Override
        protected void secondStepProcess(PhpChangeInfo changeInfo) {
            PsiElement element = getElement();
            assert (element instanceof ParameterListOwner);
            ParameterList parameterList = ((ParameterListOwner)element).getParameterList();
            if (parameterList == null) {
                return;
            }
            StringBuilder builder = new StringBuilder("foo(");
            PsiElement[] parameters = parameterList.getParameters();
            int oldParametersLength = parameters.length;
            for (int i = 0; i < oldParametersLength; i++) {
                PsiElement parameter = parameters[i];
                if (i > 0) {
                    builder.append(",");
                }
                builder.append(parameter.getText());
            }
            // curIndex grows only when something is appended. It therefore both offsets into the
            // parent's parameters and tells whether a comma is needed.
            int curIndex = 0;
            Parameter[] parentParameters = getParentParameterList();
            for (PhpParameterInfo parameterInfo : changeInfo.getNewParameters()) {
                if (parameterInfo.getOldIndex() == -1) {
                    String parameterContent = getNewParameterContent(parameterInfo, parentParameters, curIndex);
                    if (StringUtil.isNotEmpty(parameterContent)) {
                        // A comma is needed once anything has been written, whether an original
                        // argument or an appended one. For example, a call with no arguments gets
                        // no leading comma before its first added argument.
                        if (curIndex + oldParametersLength > 0) {
                            builder.append(",");
                        }
                        builder.append(parameterContent);
                        ++curIndex;
                    }
                }
            }
            builder.append(");");
            updateParameterList(builder.toString(), parameterList);

        }
    }

    /**
     * A function the change propagates to, for example a caller that must now accept the new
     * values. Its first step appends every added parameter to its declaration; its second step
     * does nothing.
     */
    public static class FunctionPropagationDeclarationUsageInfo extends PhpChangeSignatureUsageInfo {
        protected FunctionPropagationDeclarationUsageInfo(@NotNull Function function) {
            super(function);
        }

        @Override
        protected void firstStepProcess(PhpChangeInfo changeInfo) {
            PsiElement element = getElement();
            assert element instanceof Function;
            boolean parameterWasAdded = false;
            PsiElement parameterList = PhpPsiUtil.getChildOfType(element, PhpElementTypes.PARAMETER_LIST);
            Set<String> parameterNames = fillParameterNames((Function)element);
            for (PhpParameterInfo parameterInfo : changeInfo.getNewParameters()) {
                if (parameterInfo.getOldIndex() == -1) {
                    // Renames on a clash with an existing name, so the new parameter cannot shadow
                    // an existing one.
                    Parameter parameter = createParameterWithNameConflictResolve(getProject(), parameterNames, parameterInfo);
                    PhpChangeSignatureProcessor.addParameter(parameterList, parameter);
                    parameterWasAdded = true;
                }
            }
            if (parameterWasAdded) {
                // Passes false, so a PHPDoc carrying an inheritDoc tag is left unchanged; the
                // PHPDoc is touched only if a parameter was actually added.
                fixPhpDoc((Function)element, false);
            }
        }

        /**
         * Collects the current parameter names into a set. createParameterWithNameConflictResolve
         * adds each suffixed name to this set as it is made.
         */
        private static Set<String> fillParameterNames(Function function) {
            Set<String> parameterNames = new THashSet<String>();
            Parameter[] parameters = function.getParameters();
            for (Parameter parameter : parameters) {
                parameterNames.add(parameter.getName());
            }
            return parameterNames;
        }

        /**
         * An unused name is used as is. A taken name is given a numeric suffix, and the suffixed
         * name is recorded so later added parameters avoid it.
         */
        public static Parameter createParameterWithNameConflictResolve(@NotNull Project project, @NotNull Set<String> parameterNames, @NotNull PhpParameterInfo parameterInfo) {
            if (!parameterNames.contains(parameterInfo.getName())) {
                return createParameter(project, parameterInfo);
            }
            PhpParameterInfo newParameter = getSuggestedNames(parameterInfo, parameterNames);
            parameterNames.add(newParameter.getName());
            return createParameter(project, newParameter);
        }

        /**
         * Tries suffixes 1, 2, and so on until a name is free. For example, "id" with "id" and
         * "id1" taken becomes "id2". Every other field of the parameter info is copied unchanged.
         */
        private static PhpParameterInfo getSuggestedNames(@NotNull PhpParameterInfo oldParameter, @NotNull Set<String> parameterNames) {
            int addSuffix = 1;
            String oldName = oldParameter.getName();
            String newName = oldName + addSuffix;
            while (parameterNames.contains(newName)) {
                addSuffix++;
                newName = oldName + addSuffix;
            }
            return new PhpParameterInfo(oldParameter.getOldIndex(),
                                        newName,
                                        oldParameter.getTypeText(),
                                        oldParameter.getDefaultValue(),
                                        oldParameter.getInitializer(),
                                        oldParameter.isPassByRef(),
                                        oldParameter.isVariadic());
        }

        /**
         * Nothing is left to do once the first step has added the parameters.
         */
        @Override
        protected void secondStepProcess(PhpChangeInfo changeInfo) {

        }
    }
}
