/*
 * Carries out a PHP change-signature refactoring: it finds usages, reports name conflicts and
 * rewrites the changed function's declaration, its body and its call sites. The usage kinds share
 * one base class whose process method runs a first step when called before the method change and a
 * second step when called after it. Declarations are changed in the first step, and call argument
 * lists and field initialization are handled in the second. Most edits build a small piece of PHP
 * text, such as a placeholder "foo(...)" call or a declaration, parse it with
 * PhpPsiElementFactory, and swap the parsed element in for the old one.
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
 * Connects PHP change-signature data to the platform's usage processing; every method other than
 * processPrimaryMethod ignores ChangeInfo objects that are not PhpChangeInfo.
 */
public class PhpChangeSignatureUsageProcessor implements ChangeSignatureUsageProcessor {
    /**
     * Listener with no-op callbacks, passed to the rename processor because renameElement needs
     * one and nothing here reacts to rename or move events.
     */
    private static final RefactoringElementListener EMPTY_LISTENER = new RefactoringElementListener() {
        public void elementMoved(@NotNull PsiElement newElement) {
        }

        public void elementRenamed(@NotNull PsiElement newElement) {
        }
    };

    public PhpChangeSignatureUsageProcessor() {
    }

    /**
     * Leaves the search to PhpChangeSignatureUsageSearcher; for any non-PHP change info it returns
     * an empty array, so no usage reaches processUsage.
     */
    public UsageInfo[] findUsages(ChangeInfo info) {
        if (info instanceof PhpChangeInfo) {
            return (new PhpChangeSignatureUsageSearcher((PhpChangeInfo)info)).findUsages();
        } else {
            return UsageInfo.EMPTY_ARRAY;
        }
    }

    /**
     * Reports a conflict only when a class method is renamed and its containing class already has
     * a method with the new name; it returns an empty map, never null, when there is nothing to
     * report.
     */
    @Nullable
    public MultiMap<PsiElement, String> findConflicts(ChangeInfo info, Ref<UsageInfo[]> refUsages) {
        MultiMap<PsiElement, String> conflicts = new MultiMap();
        if (info instanceof PhpChangeInfo && info.isNameChanged()) {
            Function function = ((PhpChangeInfo)info).getMethod();
            if (function instanceof Method) {
                Method method = (Method)function;
                PhpClass clazz = method.getContainingClass();
                if (clazz != null && clazz.findMethodByName(info.getNewName()) != null) {
                    conflicts.putValue(method, RefactoringBundle.message("method.0.is.already.defined.in.the.1", new Object[]{info.getNewName(), "class " + clazz.getFQN()}));
                }
            }
        }

        return conflicts;
    }

    /**
     * Hands the usage to its own two-step process method; it always returns false.
     */
    public boolean processUsage(ChangeInfo changeInfo, UsageInfo usageInfo, boolean beforeMethodChange, UsageInfo[] usages) {
        if (usageInfo instanceof PhpChangeSignatureUsageInfo && changeInfo instanceof PhpChangeInfo) {
            ((PhpChangeSignatureUsageInfo)usageInfo).process((PhpChangeInfo)changeInfo, beforeMethodChange);
        }

        return false;
    }

    /**
     * Rewrites the target declaration itself, and returns true only for PHP change info in the PHP
     * language so other processors can handle the rest.
     */
    public boolean processPrimaryMethod(ChangeInfo changeInfo) {
        if (changeInfo instanceof PhpChangeInfo && changeInfo.getLanguage().is(PhpLanguage.INSTANCE)) {
            PhpChangeInfo phpChangeInfo = (PhpChangeInfo)changeInfo;
            processFunctionDeclaration(phpChangeInfo, phpChangeInfo.getMethod());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies the name, visibility and parameter edits to one declaration; both the primary method
     * and FunctionDeclarationUsageInfo use it.
     */
    private static void processFunctionDeclaration(@NotNull PhpChangeInfo changeInfo, @NotNull Function function) {
        if (changeInfo.isNameChanged()) {
            updateIdentifier(function.getProject(), function.getNameIdentifier(), changeInfo.getNewName());
        }

        if (changeInfo.isVisibilityChanged() && function instanceof Method) {
            updateMethodVisibility(changeInfo, (Method)function);
        }

        // A set or order change rebuilds the whole parameter list; otherwise only parameters whose
        // name, type, reference flag or initializer changed are replaced one at a time.
        if (changeInfo.isParameterSetOrOrderChanged()) {
            updateParameterList(changeInfo, function);
            fixPhpDoc(function);
        } else if (changeInfo.isParametersChanged()) {
            PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
            Parameter[] oldParameters = function.getParameters();

            // Indexes both arrays with the same i, so each new parameter is paired with the
            // declaration parameter at the same position.
            for(int i = 0; i < newParameters.length; ++i) {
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
     * Regenerates the function's PHPDoc from its current signature, so it must run after the
     * parameter edits; a function without a doc comment is left alone.
     */
    private static void fixPhpDoc(@NotNull Function function) {
        PhpDocComment original = function.getDocComment();
        if (original != null) {
            PhpDocComment newComment = PhpFunctionDocCommentUpdater.constructUpdatedComment(function.getProject(), original);
            if (newComment != null) {
                original.replace(newComment);
            }

        }
    }

    /**
     * Changes visibility by text replacement on the modifier string, for example "public static"
     * with access "public" and new visibility "private" gives "private static". The new modifier
     * list is parsed from a placeholder class and method and replaces the old one only if the
     * method's first child is a modifier list.
     */
    private static void updateMethodVisibility(PhpChangeInfo info, Method method) {
        PhpModifier modifier = method.getModifier();
        String newModifiers = modifier.toString().replace(method.getAccess().toString(), info.getNewVisibility());
        PsiElement modifierList = method.getFirstPsiChild();
        if (modifierList instanceof PhpModifierList) {
            PhpModifierList newModifierList = PhpPsiElementFactory.createFromText(
                    method.getProject(), PhpModifierList.class, "class A {\n" + newModifiers + " function f() {}}");
            if (newModifierList != null) {
                modifierList.replace(newModifierList);
            }
        }
    }

    /**
     * A parameter with old index -1 was added and always counts as changed; otherwise it is
     * compared with its old version by reference flag, name, type text and initializer, and the
     * first difference returns true.
     */
    private static boolean isParameterChanged(@NotNull PhpChangeInfo changeInfo, @NotNull PhpParameterInfo newParameter) {
        int oldIndex = newParameter.getOldIndex();
        if (oldIndex == -1) {
            return true;
        } else if (newParameter.isPassByRef() != changeInfo.getOldParameterPassByRef(oldIndex)) {
            return true;
        } else {
            String newName = newParameter.getName();
            String oldName = changeInfo.getOldParameterNames(oldIndex);
            if (!StringUtil.equals(newName, oldName)) {
                return true;
            } else {
                String newType = newParameter.getTypeText();
                String oldType = changeInfo.getOldParameterTypes(oldIndex);
                if (!StringUtil.equals(newType, oldType)) {
                    return true;
                } else {
                    String newInitializer = newParameter.getInitializer();
                    String oldInitializer = changeInfo.getOldParameterInitializers(oldIndex);
                    return !StringUtil.equals(oldInitializer, newInitializer);
                }
            }
        }
    }

    /**
     * Does nothing when there is no identifier to replace or the new name is null or empty;
     * otherwise it parses the name as a PHP identifier token and replaces the old token with it.
     */
    private static void updateIdentifier(@NotNull Project project, @Nullable PsiElement oldIdentifier, @Nullable String newName) {
        if (oldIdentifier != null && !StringUtil.isEmpty(newName)) {
            PsiElement newIdentifier = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.IDENTIFIER, newName);
            if (newIdentifier != null) {
                oldIdentifier.replace(newIdentifier);
            }

        }
    }

    /**
     * Renders the parameter info as PHP text through PhpFunctionCodeGenerator and parses it back
     * into a Parameter element.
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
     * Generates a placeholder declaration named foo holding all the new parameters, then replaces
     * the function's PARAMETER_LIST child with the parameter list parsed from it; nothing happens
     * when the function has no such child.
     */
    private static void updateParameterList(PhpChangeInfo changeInfo, Function baseMethod) {
        PsiElement parameterList = PhpPsiUtil.getChildOfType(baseMethod, PhpElementTypes.PARAMETER_LIST);
        if (parameterList != null) {
            String function = PhpFunctionCodeGenerator.DECLARATION.generate("foo", Arrays.asList(changeInfo.getNewParameters()));
            updateParameterList(function, parameterList);
        }
    }

    /**
     * Shared by declaration and call rewriting: the text can be a whole placeholder declaration or
     * call, and the first ParameterList parsed from it replaces the given element.
     */
    private static void updateParameterList(String parameterText, @NotNull PsiElement elementToReplace) {
        ParameterList newParameterList = PhpPsiElementFactory.createPhpPsiFromText(elementToReplace.getProject(), ParameterList.class, parameterText);
        elementToReplace.replace(newParameterList);
    }

    public boolean shouldPreviewUsages(ChangeInfo changeInfo, UsageInfo[] usages) {
        return false;
    }

    public boolean setupDefaultValues(ChangeInfo changeInfo, Ref<UsageInfo[]> refUsages, Project project) {
        return true;
    }

    public void registerConflictResolvers(List<ResolveSnapshotProvider.ResolveSnapshot> snapshots, @NotNull ResolveSnapshotProvider resolveSnapshotProvider, UsageInfo[] usages, ChangeInfo changeInfo) {
    }

    /**
     * Call to a function that the new parameters are propagated into; its existing arguments are
     * kept and only the added parameters' values are appended after the method change.
     */
    public static class FunctionPropagationCallUsageInfo extends FunctionCallUsageInfo {
        public FunctionPropagationCallUsageInfo(@NotNull ParameterListOwner parameterOwner, @NotNull PhpChangeInfo changeInfo) {
            super(parameterOwner, changeInfo);
        }

        protected void firstStepProcess(PhpChangeInfo changeInfo) {
        }

        protected void secondStepProcess(PhpChangeInfo changeInfo) {
            PsiElement element = this.getElement();

            assert element instanceof ParameterListOwner;

            ParameterList parameterList = ((ParameterListOwner)element).getParameterList();
            if (parameterList == null) {
                return;
            }

            // Copies the current argument texts unchanged into a placeholder call, joined by
            // commas.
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

            // curIndex counts only the added arguments actually written, so it is the offset
            // passed to getNewParameterContent and also decides whether a comma is needed.
            int curIndex = 0;
            Parameter[] parentParameters = this.getParentParameterList();
            PhpParameterInfo[] newParameters = changeInfo.getNewParameters();

            for (PhpParameterInfo parameterInfo : newParameters) {
                if (parameterInfo.getOldIndex() == -1) {
                    String parameterContent = this.getNewParameterContent(parameterInfo, parentParameters, curIndex);
                    if (StringUtil.isNotEmpty(parameterContent)) {
                        // A comma is needed whenever something precedes this argument: for a call
                        // with no arguments and one added parameter the result is "foo($x);".
                        if (curIndex + oldParametersLength > 0) {
                            builder.append(",");
                        }

                        builder.append(parameterContent);
                        ++curIndex;
                    }
                }
            }

            builder.append(");");
            PhpChangeSignatureUsageProcessor.updateParameterList(builder.toString(), parameterList);
        }
    }

    /**
     * Declaration of a function that receives propagated parameters; the added parameters are
     * appended in the first step and the second step does nothing.
     */
    public static class FunctionPropagationDeclarationUsageInfo extends PhpChangeSignatureUsageInfo {
        protected FunctionPropagationDeclarationUsageInfo(@NotNull Function function) {
            super(function);
        }

        /**
         * Appends one declaration parameter for each parameter with old index -1, after renaming
         * any that clash with existing names, and refreshes the PHPDoc only if at least one was
         * added.
         */
        protected void firstStepProcess(PhpChangeInfo changeInfo) {
            PsiElement element = this.getElement();

            assert element instanceof Function;

            boolean parameterWasAdded = false;
            PsiElement parameterList = PhpPsiUtil.getChildOfType(element, PhpElementTypes.PARAMETER_LIST);
            Set<String> parameterNames = fillParameterNames((Function)element);

            for (PhpParameterInfo parameterInfo : changeInfo.getNewParameters()) {
                if (parameterInfo.getOldIndex() == -1) {
                    Parameter parameter = createParameterWithNameConflictResolve(this.getProject(), parameterNames, parameterInfo);
                    addParameter(parameterList, parameter);
                    parameterWasAdded = true;
                }
            }

            if (parameterWasAdded) {
                PhpChangeSignatureUsageProcessor.fixPhpDoc((Function)element);
            }

        }

        /**
         * Collects the function's current parameter names for clash checks; duplicates collapse in
         * the set.
         */
        private static Set<String> fillParameterNames(Function function) {
            Set<String> parameterNames = new THashSet();
            Parameter[] parameters = function.getParameters();

            for (Parameter parameter : parameters) {
                parameterNames.add(parameter.getName());
            }

            return parameterNames;
        }

        /**
         * The chosen name is added to the set before returning, so two added parameters with the
         * same name do not clash with each other either.
         */
        private static Parameter createParameterWithNameConflictResolve(@NotNull Project project, @NotNull Set<String> parameterNames, @NotNull PhpParameterInfo parameterInfo) {
            if (!parameterNames.contains(parameterInfo.getName())) {
                parameterNames.add(parameterInfo.getName());
                return PhpChangeSignatureUsageProcessor.createParameter(project, parameterInfo);
            } else {
                PhpParameterInfo newParameter = getSuggestedNames(parameterInfo, parameterNames);
                parameterNames.add(newParameter.getName());
                return PhpChangeSignatureUsageProcessor.createParameter(project, newParameter);
            }
        }

        /**
         * Appends the smallest number from 1 that gives a free name: with "a" and "a1" taken, the
         * parameter becomes "a2". Every other field of the parameter info is copied unchanged.
         */
        private static PhpParameterInfo getSuggestedNames(@NotNull PhpParameterInfo oldParameter, @NotNull Set<String> parameterNames) {
            int addSuffix = 1;

            String newName;
            for(newName = oldParameter.getName() + addSuffix; parameterNames.contains(newName); newName = oldParameter.getName() + addSuffix) {
                ++addSuffix;
            }

            return new PhpParameterInfo(oldParameter.getOldIndex(), newName, oldParameter.getTypeText(), oldParameter.getDefaultValue(), oldParameter.getInitializer(), oldParameter.isPassByRef());
        }

        /**
         * A null parameter is skipped; an empty list gets the parameter directly, a non-empty one
         * gets a comma and then the parameter after its last child.
         */
        private static void addParameter(PsiElement parameterList, @Nullable Parameter parameter) {
            if (parameter == null) {
                return;
            }
            PsiElement lastChild = parameterList.getLastChild();
            if (lastChild == null) {
                parameterList.add(parameter);
            } else {
                // both go right after the last child, so the comma ends up before the new parameter
                PsiElement comma = PhpPsiElementFactory.createComma(parameterList.getProject());
                parameterList.addAfter(parameter, lastChild);
                parameterList.addAfter(comma, lastChild);
            }
        }

        protected void secondStepProcess(PhpChangeInfo changeInfo) {
        }
    }

    /**
     * Usage for the target declaration: the first step applies processFunctionDeclaration, and the
     * second step can create fields for the added parameters.
     */
    public static class FunctionDeclarationUsageInfo extends PhpChangeSignatureUsageInfo {
        public FunctionDeclarationUsageInfo(@NotNull Function function) {
            super(function);
        }

        protected void firstStepProcess(PhpChangeInfo changeInfo) {
            PsiElement element = this.getElement();

            assert element instanceof Function;

            PhpChangeSignatureUsageProcessor.processFunctionDeclaration(changeInfo, (Function)element);
        }

        /**
         * Runs only when property initialization was requested, and only for a method inside a
         * class.
         */
        protected void secondStepProcess(PhpChangeInfo changeInfo) {
            PsiElement element;
            PhpClass clazz;
            if (changeInfo.isInitializeProperties()) {
                element = this.getElement();

                assert element instanceof Method;

                clazz = ((Method)element).getContainingClass();

                assert clazz != null;

                if (clazz != null) {
                    Parameter[] parameters = ((Method)element).getParameters();
                    PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
                    ArrayList<Parameter> toInitialize = new ArrayList();

                    // By this step the declaration is expected to hold the new parameter list, so
                    // position i in newParameters indexes the matching declared parameter; those
                    // with old index -1 are the added ones passed on for field initialization.
                    for(int i = 0; i < newParameters.length; ++i) {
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
     * Declaration usage that also renames parameters inside the function body before the
     * declaration itself is rewritten.
     */
    public static class FunctionBodyUsageInfo extends FunctionDeclarationUsageInfo {
        private String[] newNames;

        /**
         * Maps each old parameter position to its new name, with "" for positions no new parameter
         * comes from. Example: old ($a, $b) with new parameters [b from index 1 named "c", a from
         * index 0] gives ["a", "c"]; old indexes outside the current parameter count are ignored.
         */
        public FunctionBodyUsageInfo(@NotNull Function function, @NotNull PhpChangeInfo changeInfo) {
            super(function);
            PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
            int oldParametersCount = function.getParameters().length;
            this.newNames = new String[oldParametersCount];
            Arrays.fill(this.newNames, "");

            for (PhpParameterInfo parameterInfo : newParameters) {
                int index = parameterInfo.getOldIndex();
                if (index != -1 && index < oldParametersCount) {
                    this.newNames[index] = parameterInfo.getName();
                }
            }

        }

        /**
         * Renames run while the old Parameter elements still exist, because the super call
         * afterwards may replace them with newly parsed ones. The assertion holds only if the
         * parameter count has not changed since construction.
         */
        protected void firstStepProcess(PhpChangeInfo changeInfo) {
            PsiElement element = this.getElement();
            if (!(element instanceof Function)) {
                return;
            }

            Parameter[] parameters = ((Function)element).getParameters();

            assert parameters.length == this.newNames.length;

            for(int i = 0; i < parameters.length; ++i) {
                Parameter parameter = parameters[i];
                if (!StringUtil.isEmpty(this.newNames[i])) {
                    List<UsageInfo> list = new ArrayList();

                    // Gathers every reference to the parameter within its use scope except the
                    // parameter itself, so the rename processor updates each use in the body.
                    for (PsiReference reference : ReferencesSearch.search(parameter, parameter.getUseScope()).findAll()) {
                        if (reference.getElement() != parameter) {
                            list.add(new UsageInfo(reference));
                        }
                    }

                    // Every entry with a non-empty name is renamed, even when the new name equals
                    // the old one.
                    renameParameter(parameter, this.newNames[i], list.toArray(new UsageInfo[list.size()]));
                }
            }

            // Declaration edits come last, after the body references have been renamed.
            super.firstStepProcess(changeInfo);
        }

        private static void renameParameter(Parameter parameter, String newName, UsageInfo[] infos) {
            RenamePsiElementProcessor processor = RenamePsiElementProcessor.forElement(parameter);
            processor.renameElement(parameter, newName, infos, PhpChangeSignatureUsageProcessor.EMPTY_LISTENER);
        }
    }

    /**
     * Call site of the changed function; in the second step its argument list is rebuilt to follow
     * the new parameter order.
     */
    public static class FunctionCallUsageInfo extends PhpChangeSignatureUsageInfo {
        private boolean isCalledFromPropagatedMethod;
        private boolean isCalledFromGoalMethod;
        private int myNewParametersCount;

        /**
         * The caller flags and the parameter count are captured from the enclosing function at
         * construction time, before any rewriting.
         */
        public FunctionCallUsageInfo(@NotNull ParameterListOwner parameterOwner, @NotNull PhpChangeInfo changeInfo) {
            super(parameterOwner);
            Function parent = this.getParentFunction();
            this.isCalledFromPropagatedMethod = parent != null && changeInfo.isFunctionToPropagation(parent);
            this.isCalledFromGoalMethod = PhpChangeSignatureUsageSearcher.isReferenceFromGoalMethod(parent, changeInfo.getMethod());
            this.myNewParametersCount = changeInfo.getNewParametersCount();
        }

        protected void firstStepProcess(PhpChangeInfo changeInfo) {
        }

        protected void secondStepProcess(PhpChangeInfo changeInfo) {
            PsiElement element = this.getElement();

            assert element instanceof ParameterListOwner;

            this.processUsages(changeInfo, (ParameterListOwner)element);
        }

        /**
         * Renames the called identifier when the name changed; the arguments are rebuilt only for
         * a set or order change or an initializer change, and calls without an argument list are
         * left as they are.
         */
        private void processUsages(PhpChangeInfo changeInfo, ParameterListOwner function) {
            if (changeInfo.isNameChanged()) {
                PhpChangeSignatureUsageProcessor.updateIdentifier(function.getProject(), PhpPsiUtil.getChildOfType(function, PhpTokenTypes.IDENTIFIER), changeInfo.getNewName());
            }

            ParameterList parameterList = function.getParameterList();
            if (parameterList == null) {
                return;
            }

            if (changeInfo.isParameterSetOrOrderChanged() || changeInfo.isParameterInitializerChanged()) {
                StringBuilder builder = new StringBuilder("foo(");
                PhpParameterInfo[] newParameters = changeInfo.getNewParameters();
                PsiElement[] oldParameters = parameterList.getParameters();
                Parameter[] parentParameters = this.getParentParameterList();
                // Counts the added parameters seen so far, including those that produce no text,
                // and is the offset passed to getNewParameterContent.
                int newParameterIndex = 0;

                for(int i = 0; i < newParameters.length; ++i) {
                    PhpParameterInfo newParameter = newParameters[i];
                    int oldIndex = newParameter.getOldIndex();
                    String parameterContent;
                    if (oldIndex == -1) {
                        parameterContent = this.getNewParameterContent(newParameter, parentParameters, newParameterIndex);
                        ++newParameterIndex;
                    } else {
                        parameterContent = getOldParameterContent(newParameter, oldParameters, oldIndex);
                    }

                    // A slot with no text and no initializer becomes a single space, which
                    // appendParameterContent still writes, so its comma is kept; empty text with
                    // an initializer is dropped.
                    if (StringUtil.isEmpty(parameterContent) && StringUtil.isEmpty(newParameter.getInitializer())) {
                        parameterContent = " ";
                    }

                    // Example: call f($a, $b), new parameters [old 1, added c with default 0, old
                    // 0] and a caller that is neither the goal nor a propagated function give
                    // "foo($b, 0, $a);".
                    appendParameterContent(parameterContent, i, builder);
                }

                // Arguments beyond the old parameter count, such as extra variadic values, are
                // copied after the reordered ones; their index is shifted past the new parameters
                // so each gets a comma.
                for(int i = changeInfo.getOldParametersCount(); i < oldParameters.length; ++i) {
                    appendParameterContent(oldParameters[i].getText(), i + newParameters.length, builder);
                }

                builder.append(");");
                PhpChangeSignatureUsageProcessor.updateParameterList(builder.toString(), parameterList);
            }

        }

        /**
         * Skips null or empty text, and puts a comma before any index above 0 whether or not
         * anything has been written yet.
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
         * Returns the call's argument at the old position; when the call passes fewer arguments
         * than that, it returns "" if the parameter has an initializer and its default value
         * otherwise.
         */
        @Nullable
        protected static String getOldParameterContent(@NotNull PhpParameterInfo newParameter, @NotNull PsiElement[] oldParameters, int oldIndex) {
            if (oldIndex < oldParameters.length) {
                return oldParameters[oldIndex].getText();
            } else {
                return StringUtil.isNotEmpty(newParameter.getInitializer()) ? "" : newParameter.getDefaultValue();
            }
        }

        /**
         * A call made from inside the goal method passes the new parameter's own variable; a call
         * from a propagated function passes the matching caller parameter; every other call gets
         * the default value.
         */
        @Nullable
        protected String getNewParameterContent(@NotNull PhpParameterInfo newParameter, @Nullable Parameter[] parentParameters, int newParameterIndex) {
            if (this.isCalledFromGoalMethod) {
                return "$" + newParameter.getName();
            } else if (this.isCalledFromPropagatedMethod && parentParameters != null) {
                // parameters added by propagation sit at the end of the caller's parameter list
                int index = parentParameters.length + newParameterIndex - this.myNewParametersCount;
                // Example: caller with 5 parameters, offset 0 and a new parameter count of 2 gives
                // index 3, so the caller's fourth parameter is passed; an index out of range falls
                // back to the default value.
                return index >= 0 && index < parentParameters.length? "$" + parentParameters[index].getName() : newParameter.getDefaultValue();
            } else {
                return newParameter.getDefaultValue();
            }
        }

        @Nullable
        private Function getParentFunction() {
            PsiElement element = this.getElement();
            PsiElement parent = element == null ? null : PhpPsiUtil.getParentByCondition(element, true, Function.INSTANCEOF);
            return parent instanceof Function ? (Function)parent : null;
        }

        /**
         * Parameters of the enclosing function, or null outside one; getNewParameterContent then
         * uses the default value.
         */
        @Nullable
        protected Parameter[] getParentParameterList() {
            Function function = this.getParentFunction();
            return function == null ? null : function.getParameters();
        }
    }

    /**
     * Base class of every usage kind: the two abstract steps separate edits made before the target
     * declaration changes from edits made after it.
     */
    abstract static class PhpChangeSignatureUsageInfo extends UsageInfo {
        protected PhpChangeSignatureUsageInfo(@NotNull PhpPsiElement element) {
            super(element);
        }

        /**
         * The platform's beforeMethodChange flag picks which step runs, so each usage is processed
         * once per phase.
         */
        public void process(PhpChangeInfo changeInfo, boolean beforeMethodChange) {
            if (beforeMethodChange) {
                this.firstStepProcess(changeInfo);
            } else {
                this.secondStepProcess(changeInfo);
            }

        }

        protected abstract void firstStepProcess(PhpChangeInfo changeInfo);

        protected abstract void secondStepProcess(PhpChangeInfo changeInfo);
    }
}
