/*
 * Builds the callee side of the PHP call hierarchy: for a function node, it walks the function's
 * PSI subtree, resolves every function reference found there to its declared Function, and returns
 * one child node per distinct callee. Children keep the order in which callees first appear. A
 * repeated call to the same callee raises that node's usage count instead of adding another node.
 * When the hierarchy's base element is a class method, callees that fail the isInScope check for
 * the current scope type against that method's class are dropped.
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

public class PhpCalleeMethodsTreeStructure extends HierarchyTreeStructure {
  private final String myScopeType;

  public PhpCalleeMethodsTreeStructure(final Project project,final Function method, final String scopeType) {
    super(project, new PhpCallHierarchyNodeDescriptor(project, null, method, true, false));
    myScopeType = scopeType;
  }

  /**
   * Nodes whose enclosing element is not a Function get no children. Example: a body calling a(),
   * b(), a() yields node a, with its usage count raised once, followed by node b.
   */
  protected Object[] buildChildren(HierarchyNodeDescriptor descriptor) {
    final PhpPsiElement enclosingElement = ((PhpCallHierarchyNodeDescriptor)descriptor).getEnclosingElement();
    if (!(enclosingElement instanceof Function)) {
      return ArrayUtil.EMPTY_OBJECT_ARRAY;
    }
    final Function method = (Function)enclosingElement;

    // Wrap PsiMethod with ArrayList to keep ordering of called methods the same.
    // The ordering will be used later for building of the tree.
    final ArrayList<Function> methods = new ArrayList<Function>();
    final ArrayList<PhpCallHierarchyNodeDescriptor> result = new ArrayList<PhpCallHierarchyNodeDescriptor>();
    final HashMap<Function,PhpCallHierarchyNodeDescriptor> methodToDescriptorMap = new HashMap<Function, PhpCallHierarchyNodeDescriptor>(); // PsiMethod --> CallHierarchyNodeDescriptor

    visitor(method, methods);

    for (Function calledMethod : methods) {
      final Function baseMethod = (Function)((PhpCallHierarchyNodeDescriptor)getBaseDescriptor()).getTargetElement();
      if (baseMethod instanceof Method) {
        final PhpClass baseClass = ((Method)baseMethod).getContainingClass();
        if (baseClass != null && !isInScope(baseClass, calledMethod, myScopeType)) {
          continue;
        }
      }

      PhpCallHierarchyNodeDescriptor d = methodToDescriptorMap.get(calledMethod);

      if (d == null) {
        d = new PhpCallHierarchyNodeDescriptor(myProject, descriptor, calledMethod, false, false);
        methodToDescriptorMap.put(calledMethod, d);
        result.add(d);
      } 
      else {
        d.incrementUsageCount();
      }
    }

    return ArrayUtil.toObjectArray(result);
  }

  /**
   * Recurses into each child before testing the child itself, so for foo(bar()) the list gets bar
   * before foo. Declarations nested in the subtree are walked too, and the starting element itself
   * is never tested.
   */
  private static void visitor(final PsiElement psiElement, final ArrayList<Function> methods) {
    final PsiElement[] children = psiElement.getChildren();
    for (final PsiElement aChildren : children) {
      visitor(aChildren, methods);
      if (aChildren instanceof FunctionReference) {
        final PsiElement resolveResult = ((PsiReference)aChildren).resolve();
        if (resolveResult instanceof Function) {
          methods.add((Function)resolveResult);
        }
      }
    }
  }
}
