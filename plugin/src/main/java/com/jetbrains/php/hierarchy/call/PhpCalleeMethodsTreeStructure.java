/*
 * Builds the callee side of a PHP call hierarchy rooted at one function. The children of a node
 * are the functions that the node's function body calls. They are found by visiting every method
 * reference and function call inside it and keeping those that resolve to a Function. Repeated
 * calls to one callee are merged into a single child whose usage count is raised. When the root is
 * a method, callees are filtered through isInScope against the root's class and myScopeType.
 */
package com.jetbrains.php.hierarchy.call;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PhpCalleeMethodsTreeStructure extends HierarchyTreeStructure {
  private final String myScopeType;

  public PhpCalleeMethodsTreeStructure(final Project project, final Function method, final String scopeType) {
    super(project, new PhpCallHierarchyNodeDescriptor(project, null, method, true, false));
    myScopeType = scopeType;
  }

  @Override
  @NotNull
  protected Object[] buildChildren(@NotNull HierarchyNodeDescriptor descriptor) {
    final PhpPsiElement enclosingElement = ((PhpCallHierarchyNodeDescriptor)descriptor).getEnclosingElement();
    if (!(enclosingElement instanceof Function)) return ArrayUtil.EMPTY_OBJECT_ARRAY;

    // The scope check always uses the class of the root method, not of the node being expanded; a
    // root that is a plain function means no filtering.
    Function function = (Function) ((PhpCallHierarchyNodeDescriptor)getBaseDescriptor()).getTargetElement();
    PhpClass thisClass = function instanceof Method ? ((Method)function).getContainingClass() : null;
    // Keys are the resolved functions, so a body that calls foo() three times yields one child
    // whose count is raised twice; the children come out in the map's iteration order.
    final Map<Function,PhpCallHierarchyNodeDescriptor> functionToDescriptorMap = ContainerUtil.newHashMap();
    final Collection<Function> callees = findCallees((Function)enclosingElement);
    for (Function m : callees) {
      if (thisClass != null && !isInScope(thisClass, m, myScopeType)) continue;

      PhpCallHierarchyNodeDescriptor d = functionToDescriptorMap.get(m);
      if (d == null) {
        d = new PhpCallHierarchyNodeDescriptor(myProject, descriptor, m, false, false);
        functionToDescriptorMap.put(m, d);
      }
      else {
        d.incrementUsageCount();
      }
    }

    final Collection<PhpCallHierarchyNodeDescriptor> callerDescriptors = functionToDescriptorMap.values();
    return ArrayUtil.toObjectArray(callerDescriptors);
  }

  @NotNull
  private Collection<Function> findCallees(final Function funct) {
    final Collection<Function> functions = ContainerUtil.newSmartList();
    funct.accept(new PhpElementVisitor() {
      @Override
      public void visitPhpElement(PhpPsiElement e) {
        // Every other element just passes the visit on to its children, so calls nested at any
        // depth inside the body are reached.
        e.acceptChildren(this);
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        resolveAndAdd(reference);
        // Children are visited after resolving, so a call used inside another call, as in
        // $a->f(g()), adds both f and g.
        reference.acceptChildren(this);
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        resolveAndAdd(reference);
        reference.acceptChildren(this);
      }

      private void resolveAndAdd(FunctionReference reference) {
        PsiElement element = reference.resolve();

        // References that do not resolve, or resolve to something other than a Function, add
        // nothing.
        if (element instanceof Function) {
          functions.add((Function)element);
        }
      }
    });


    return functions;
  }
}
