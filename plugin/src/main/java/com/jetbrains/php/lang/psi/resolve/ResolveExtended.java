/*
 * Adds Zend Framework-specific resolution on top of normal PHP resolution. Both entry points do
 * nothing unless Zend Framework support is enabled for the project. `resolveVars` maps `$this`
 * inside a view or layout script to the `Zend_View` class from the PHP index.
 */
package com.jetbrains.php.lang.psi.resolve;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.frameworks.ZendFrameworkMetaData;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class ResolveExtended {

    /**
     * Holds static helpers only, so it cannot be instantiated.
     */
    private ResolveExtended() {
    }

    public static Collection<? extends PhpNamedElement> resolveVars(VariableImpl variable) {
        final ZendFrameworkMetaData zendFrameworkMetaData = ZendFrameworkMetaData.getInstance(variable.getProject());
        // With Zend support off, no extra targets are offered and callers get an empty set.
        if (!zendFrameworkMetaData.isZendFrameworkEnabled()) {
            return Collections.emptySet();
        }
        // Only `$this` is handled here; every other variable name falls through to the empty
        // result.
        if (PhpLangUtil.equalsVariableNames("this", variable.getName())) {
            // The file is taken from the original element, and a file with no virtual file never
            // counts as a view script.
            VirtualFile file = variable.getOriginalElement().getContainingFile().getVirtualFile();
            if (isViewScript(file)) {
                final String className = "Zend_View";
                // If the project has no `Zend_View` class indexed, the lookup gives null and the
                // result is empty. For example, `$this` in
                // `.../application/views/scripts/index/index.phtml` resolves to that class when it
                // exists.
                final PhpClass phpClass = PhpIndex.getInstance(variable.getProject()).getClassByName(className);
                if (phpClass != null) {
                    return Collections.singleton(phpClass);
                }
            }
        }
        return Collections.emptySet();
    }

    public static Set<PhpNamedElement> resolveMembers(final MemberReference memberReference) {
        final ZendFrameworkMetaData zendFrameworkMetaData = ZendFrameworkMetaData.getInstance(memberReference.getProject());
        // The same enablement check as for variables: when Zend support is disabled, the result is
        // the immutable empty set.
        if (!zendFrameworkMetaData.isZendFrameworkEnabled()) {
            return Collections.emptySet();
        }

        final THashSet<PhpNamedElement> phpNamedElements = new THashSet<PhpNamedElement>();
        return phpNamedElements;
    }

    private static boolean isViewScript(final VirtualFile file) {
        // Matches by substring anywhere in the path, so both view scripts and layout scripts under
        // an `application` directory qualify.
        return file != null && (file.getPath().contains("application/views/scripts") || file.getPath().contains("application/layouts/scripts"));
    }

}
