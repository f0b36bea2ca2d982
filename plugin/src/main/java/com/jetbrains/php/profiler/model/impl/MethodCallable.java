/*
 * Method callable that builds its namespace prefix once, as a single string passed through
 * INTERNER. Presentation shows the prefix in gray, then the class, "->" and the method in bold.
 * findElement hands position-based lookup to ProfilerUtil, asking for the enclosing Method, and
 * returns null without a position. getId joins namespace, class and method into the distinguishing
 * key, while getSearchKey is the method name alone.
 */
package com.jetbrains.php.profiler.model.impl;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.PhpCodeGenerationUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.profiler.ProfilerUtil;
import com.jetbrains.php.profiler.model.ProfilerFileLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MethodCallable extends CallableImpl {
    @NotNull private final String myMethodName;
    @NotNull private final String myClassName;
    @NotNull private final String myNamespace;

    public MethodCallable(@NotNull String methodName,
                          @NotNull String className,
                          @NotNull String[] namespace,
                          @Nullable ProfilerSourcePositionData sourcePosition) {
        super(sourcePosition);
        myMethodName = methodName;
        myClassName = className;
        // Computed here rather than on every paint; INTERNER lets equal prefixes share one string
        // across the many callables a profile creates.
        myNamespace = INTERNER.intern(PhpCodeGenerationUtil.generateNamespaceNamePrefix(namespace));
    }

    @Override
    public void computePresentation(@NotNull SimpleColoredComponent coloredComponent) {
        coloredComponent.append(myNamespace, SimpleTextAttributes.GRAY_ATTRIBUTES);
        coloredComponent.append(myClassName, SimpleTextAttributes.REGULAR_ATTRIBUTES);
        coloredComponent.append("->", SimpleTextAttributes.REGULAR_ATTRIBUTES);
        coloredComponent.append(myMethodName, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES);
        coloredComponent.setIcon(PhpIcons.METHOD);
    }

    @Override
    @NotNull
    public String getSearchKey() {
        // Method name only, matching the other callables' search keys.
        return myMethodName;
    }

    @Override
    public PsiElement findElement(@NotNull Project project,
                                  @NotNull ProfilerFileLocator fileLocator) {
        final ProfilerSourcePositionData sourcePosition = getSourcePosition();
        if (sourcePosition != null) {
            // Mapping the file, finding the element at the line and climbing to its Method all
            // happen in ProfilerUtil.
            return ProfilerUtil.findCallableAtSourcePosition(project, Method.class, fileLocator, sourcePosition);
        }
        return null;
    }

    @Override
    public String toString() {
        // Leaves out the namespace, so it is not unique across namespaces; getId is the unique
        // form.
        return myClassName + "->" + myMethodName;
    }

    /**
     * The namespace prefix leads the id, so same-named classes in different namespaces still get
     * different ids.
     */
    @Override
    public String getId() {
        // Class and method names are joined with a separator, so each class and method pair gets its own id.
        return myNamespace + "->" + myClassName + "->" + myMethodName;
    }
}
