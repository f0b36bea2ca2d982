/*
 * Adds an optional step to renaming a PHP method parameter: the parameter at the same position in
 * related methods across the class hierarchy is offered for renaming as well. The factory accepts
 * only parameters that sit inside a method and keeps its on/off state in the PHP refactoring
 * settings. It hands each parameter to a ParametersRenamer, whose constructor gathers the related
 * parameters into myElements and then suggests the new names for them.
 */
package com.jetbrains.php.refactoring.rename.automaticRenamers;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.rename.naming.AutomaticRenamer;
import com.intellij.refactoring.rename.naming.AutomaticRenamerFactory;
import com.intellij.usageView.UsageInfo;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ParametersRenamerFactory implements AutomaticRenamerFactory {
    public boolean isApplicable(final PsiElement element) {
        if (!(element instanceof Parameter)) {
            return false;
        }
        Function parentFunction = PsiTreeUtil.getParentOfType(element, Function.class);
        // A parameter of a plain function has no hierarchy to follow, so only a Method parent
        // makes the factory apply.
        return parentFunction != null && (parentFunction instanceof Method);
    }

    public String getOptionName() {
        return RefactoringBundle.message("rename.parameters.hierarchy");
    }

    public boolean isEnabled() {
        // The on/off state lives in the PhpRefactoringSettings instance rather than in the
        // factory, so every factory object reads the same value.
        return PhpRefactoringSettings.getInstance().RENAME_PARAMETERS;
    }

    public void setEnabled(final boolean enabled) {
        PhpRefactoringSettings.getInstance().RENAME_PARAMETERS = enabled;
    }

    public AutomaticRenamer createRenamer(final PsiElement element, final String newName, final Collection<UsageInfo> usages) {
        // The cast relies on isApplicable having accepted only Parameter elements.
        return new ParametersRenamer((Parameter) element, newName);
    }


    public static class ParametersRenamer extends AutomaticRenamer {
        public ParametersRenamer(@NotNull Parameter parameter, @NotNull String newName) {

            final String oldName = parameter.getName();
            assert oldName != null;

            Project project = parameter.getProject();
            // get "parameter's index"
            Method method = PsiTreeUtil.getParentOfType(parameter, Method.class);
            // Position is found by identity, comparing references rather than names; if the
            // parameter is not among its method's parameters, the constructor returns with no
            // elements to rename.
            final Parameter[] methodsParameters = method.getParameters();
            int parameterIndex = -1;
            for (int i = 0; i < methodsParameters.length; i += 1) {
                if (methodsParameters[i] == parameter) {
                    parameterIndex = i;
                    break;
                }
            }
            if (parameterIndex == -1) {
                return;
            }

            // params gathers the parameters to rename, while list gathers each method the
            // processor visits.
            final List<Parameter> params = new ArrayList<Parameter>();
            final List<Method> list = new ArrayList<Method>();
            final int finalParameterIndex = parameterIndex;
            final PhpClassHierarchyUtils.HierarchyClassMemberProcessor collectParameters
                    = new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
                public boolean process(PhpClassMember member, PhpClass source, PhpClass seedClass) {
                    Method method = (Method) member;
                    list.add(method);
                    final Parameter[] parameters = method.getParameters();
                    // Methods with fewer parameters are still recorded in list but add no
                    // parameter: renaming index 1 of foo($a, $b) skips a parent foo($x).
                    if (parameters.length > finalParameterIndex) {
                        params.add(parameters[finalParameterIndex]);
                    }
                    return true;
                }
            };

            // First the methods this one overrides are collected, then the methods overriding each
            // of those, found through the PHP index, and finally the methods overriding this
            // method itself.
            PhpClassHierarchyUtils.processSuperMembers(method, collectParameters);    // For parent classes
            // Iterating a copy matters because the processor keeps appending to list while this
            // loop runs, and iterating list directly would then fail.
            for (Method curMethod : new ArrayList<Method>(list)) {                      // For child classes
                PhpClassHierarchyUtils.processOverridingMembers(curMethod, PhpIndex.getInstance(project), collectParameters);
            }
            PhpClassHierarchyUtils.processOverridingMembers(method, PhpIndex.getInstance(project), collectParameters); // For overriding methods

            myElements.addAll(params);

            // Suggested names are built for the elements already in myElements, so this call must
            // come after they are added.
            suggestAllNames(oldName, newName);
        }

        public String getDialogTitle() {
            return "Rename parameters";
        }

        public String getDialogDescription() {
            return "Rename parameter in hierarchy to:";
        }

        public String entityName() {
            return "Parameter";
        }

        /**
         * Related parameters start out ticked in the rename dialog.
         */
        public boolean isSelectedByDefault() {
            return true;
        }
    }
}
