/*
 * Builds the callee side of the PHP call hierarchy, where each node's children are the functions
 * called from inside that node's function. A recursive walk collects every function reference
 * under the function and resolves it. The resolved functions become child descriptors, and
 * repeated calls to the same function fold into one node whose usage count grows. When the root is
 * a class method, callees outside the chosen scope relative to that class are dropped.
 */
package com.jetbrains.php.hierarchy.call;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.HashMap;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class PhpCalleeMethodsTreeStructure extends HierarchyTreeStructure {
  private final String myScopeType;

  public PhpCalleeMethodsTreeStructure(final Project project, final Function method, final String scopeType) {
    super(project, new PhpCallHierarchyNodeDescriptor(project, null, method, true, false));
    myScopeType = scopeType;
  }

  /**
   * A node whose enclosing element is not a Function gets no children. Example: a body calling
   * foo() twice and bar() once yields two children in first-call order, with foo's usage count
   * incremented once.
   */
  protected @NotNull Object[] buildChildren(@NotNull final HierarchyNodeDescriptor descriptor) {
    final PhpPsiElement enclosingElement = ((PhpCallHierarchyNodeDescriptor)descriptor).getEnclosingElement();
    if (!(enclosingElement instanceof Function)) return ArrayUtil.EMPTY_OBJECT_ARRAY;

    final Function method = (Function)enclosingElement;
    ArrayList<Function> methods = new ArrayList<Function>();
    visitor(method, methods);

    HashMap<Function,PhpCallHierarchyNodeDescriptor> methodToDescriptorMap = new HashMap<Function, PhpCallHierarchyNodeDescriptor>();
    ArrayList<PhpCallHierarchyNodeDescriptor> result = new ArrayList<PhpCallHierarchyNodeDescriptor>();

    Function baseMethod = (Function) ((PhpCallHierarchyNodeDescriptor)getBaseDescriptor()).getTargetElement();
    PhpClass baseClass = baseMethod instanceof Method ? ((Method)baseMethod).getContainingClass() : null;

    for (Function calledMethod : methods) {
      // Scope filtering applies only when the base is a method; a plain function root keeps every
      // callee.
      if (baseClass != null && !isInScope(baseClass, calledMethod, myScopeType)) continue;
      PhpCallHierarchyNodeDescriptor d = methodToDescriptorMap.get(calledMethod);

      if (d == null) {
        d = new PhpCallHierarchyNodeDescriptor(myProject, descriptor, calledMethod, false, false);
        methodToDescriptorMap.put(calledMethod, d);
        result.add(d);
      } else {
        d.incrementUsageCount();
      }
    }

    return ArrayUtil.toObjectArray(result);
  }

  /**
   * Walks all descendants depth-first, visiting a child's subtree before checking the child
   * itself, so in foo(bar()) bar is collected before foo. References that do not resolve to a
   * Function are ignored.
   */
  private static void visitor(PsiElement psiElement, ArrayList<Function> methods) {
    PsiElement[] children = psiElement.getChildren();
    for (PsiElement child : children) {
      visitor(child, methods);

      if (child instanceof FunctionReference) {
        PsiElement resolveResult = ((PsiReference)child).resolve();
        if (resolveResult instanceof Function) {
          methods.add((Function)resolveResult);
        }
      }
    }
  }
}
