/*
 * Adapts the platform caller-chooser dialog to PHP functions for change-signature refactoring. The
 * base class gets a dummy file name carrying the PHP default extension, a factory for PHP tree
 * nodes, and a way to find methods related to the edited one through the class hierarchy; the
 * chosen functions are handed to the callback as a set.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.project.Project;
import com.intellij.refactoring.changeSignature.CallerChooserBase;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.Consumer;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class PhpCallerChooser extends CallerChooserBase<Function> {
  public PhpCallerChooser(final Function method, final Project project, final String title, final Tree previousTree,
                          final Consumer<? super Set<Function>> callback) {
    super(method, project, title, previousTree, "dummy." + PhpFileType.INSTANCE.getDefaultExtension(), callback);
  }

  @Override
  protected PhpMethodNode createTreeNodeFor(final Function method, final HashSet<Function> called, final Runnable cancelCallback) {
    return new PhpMethodNode(method, called, myProject, cancelCallback);
  }

  @Override
  protected Function[] findDeepestSuperMethods(final Function method) {
    final Set<Function> functions = new THashSet<Function>();
    // Plain functions have no hierarchy, so they yield an empty array.
    if (!(method instanceof Method)) return new Function[0];
    Method method2 = (Method)method;
    // The constructor flag is passed to both searches, so constructors are looked up as
    // constructors rather than as ordinary methods.
    final boolean isConstructor = method2.getMethodType(false) == Method.MethodType.CONSTRUCTOR;
    // The topmost declaration is found first, and the result is whatever getOverridingMembers
    // reports for it; without a super method the array is empty.
    Function superMethod = PhpChangeSignatureUsageSearcher.findDeepestSuperMethod(method2, isConstructor);
    if (superMethod != null) {
      Collection<Function> overridingMethods = PhpChangeSignatureUsageSearcher.getOverridingMembers(superMethod, isConstructor);
      functions.addAll(overridingMethods);
    }

    return functions.toArray(new Function[0]);
  }
}
