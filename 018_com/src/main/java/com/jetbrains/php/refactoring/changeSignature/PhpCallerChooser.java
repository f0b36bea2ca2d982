/*
 * Builds the caller-selection tree used when a PHP signature change is propagated to callers. The
 * base chooser gets a dummy file name with PHP's default extension and creates each node through
 * createTreeNode as a PhpMethodNode. findDeepestSuperMethods collects the members that
 * PhpChangeSignatureUsageSearcher reports as overriding the method's deepest super method. Plain
 * functions, and methods without a super method, yield an empty array.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.project.Project;
import com.intellij.refactoring.changeSignature.CallerChooserBase;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.Consumer;
import com.intellij.util.containers.HashSet;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;

import gnu.trove.THashSet;

import java.util.Set;

public class PhpCallerChooser extends CallerChooserBase<Function> {

    public PhpCallerChooser(final Function method, final Project project, final String title, final Tree previousTree, final Consumer<Set<Function>> callback) {
        super(method, project, title, previousTree, "dummy." + PhpFileType.INSTANCE.getDefaultExtension(), callback);
    }

    @Override
    protected PhpMethodNode createTreeNode(final Function method, final HashSet<Function> called, final Runnable cancelCallback) {
        return new PhpMethodNode(method, called, myProject, cancelCallback);
    }

    @Override
    protected Function[] findDeepestSuperMethods(final Function function) {
        Set<Function> functions = new THashSet<>();

        if (function instanceof Method) {
            Method method = (Method) function;
            // The same constructor flag goes to both searcher calls, so the overriding lookup uses
            // the rule that the super-method lookup used.
            boolean allowPackagePrivate = method.getMethodType(true) == Method.MethodType.CONSTRUCTOR;
            Function deepestSuperMethod = PhpChangeSignatureUsageSearcher.findDeepestSuperMethod(method, allowPackagePrivate);

            if (deepestSuperMethod != null) {
                functions.addAll(PhpChangeSignatureUsageSearcher.getOverridingMembers(deepestSuperMethod, allowPackagePrivate));
            }
        }

        return functions.toArray(new Function[functions.size()]);
    }
}
