/*
 * Models a plain PHP function in the profiler: it shows a gray namespace prefix followed by the
 * bold function name, and it resolves to a PSI Function. With a recorded source position it
 * resolves by file and line; without one it looks the function up by name in the PHP index.
 */
package com.jetbrains.php.profiler.model.impl;

import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpCodeGenerationUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.profiler.ProfilerUtil;
import com.jetbrains.php.profiler.model.ProfilerFileLocator;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FunctionCallable extends CallableImpl {
    @NotNull private final String myFunctionName;
    @NotNull private final String myNamespace;

    public FunctionCallable(@NotNull String functionName,
                            @NotNull String[] namespace,
                            @Nullable ProfilerSourcePositionData sourcePosition) {
        super(sourcePosition);
        myFunctionName = functionName;
        // The namespace segments are joined into one prefix string and interned, so callables in
        // the same namespace share one string.
        myNamespace = INTERNER.intern(PhpCodeGenerationUtil.generateNamespaceNamePrefix(namespace));
    }

    @Override
    public void computePresentation(@NotNull SimpleColoredComponent coloredComponent) {
        coloredComponent.append(myNamespace, SimpleTextAttributes.GRAY_ATTRIBUTES);
        coloredComponent.append(myFunctionName, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES);
        coloredComponent.setIcon(PhpIcons.FUNCTION);
    }

    @Override
    @NotNull
    public String getSearchKey() {
        return myFunctionName;
    }

    @Override
    public PsiElement findElement(@NotNull Project project,
                                  @NotNull ProfilerFileLocator fileLocator) {
        final ProfilerSourcePositionData sourcePosition = getSourcePosition();
        // With a known position the lookup goes by file and line, which avoids choosing among
        // functions that share a name.
        if (sourcePosition != null) {
            return ProfilerUtil.findCallableAtSourcePosition(project, Function.class, fileLocator, sourcePosition);
        }
        else {
            // Index queries are skipped while the project is in dumb mode, and the method falls
            // through to return null.
            if (!DumbService.getInstance(project).isDumb()) {
                Collection<Function> functions = PhpIndex.getInstance(project).getFunctionsByName(myFunctionName);
                if (functions.size() > 0) {
                    // When several functions share the name, whichever the index collection yields
                    // first is returned.
                    return functions.iterator().next();
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getSearchKey();
    }

    @Override
    public String getId() {
        // The "#F#" prefix plus the namespace keeps ids distinct for same-named functions in
        // different namespaces.
        return "#F#" + myNamespace + myFunctionName;
    }
}
