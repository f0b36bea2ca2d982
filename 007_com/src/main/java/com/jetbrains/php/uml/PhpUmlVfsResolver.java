/*
 * Maps PHP classes to and from fully qualified names for diagrams, resolving names through the
 * project's PHP index.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramVfsResolver;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUmlVfsResolver implements DiagramVfsResolver<PhpClass> {
    @Override
    public String getQualifiedName(PhpClass element) {
        return element.getFQN();
    }

    @Override
    @Nullable
    public PhpClass resolveElementByFQN(String FQN, @NotNull Project project) {
        if (FQN == null)
        	return null;
        
        PhpIndex phpIndex = PhpIndex.getInstance(project);
        
        // While indexing is running the index can't be queried, so resolution gives null instead
        // of waiting.
        if (DumbService.isDumb(project))
        	return null;

        // Classes are searched before interfaces. When several elements share the name, the first
        // one the index returns wins.
        Collection<PhpClass> classes = phpIndex.getClassesByFQN(FQN);
        if (!classes.isEmpty()) {
            return classes.iterator().next();
        }

        Collection<PhpClass> interfaces =
                phpIndex.getInterfacesByFQN(FQN);
        return interfaces.isEmpty() ? null : interfaces.iterator().next();
    }
}
