/*
 * Builds the caller side of the PHP call hierarchy: for a function node it searches references to
 * the function and to same-named methods in its superclasses. It filters out references that are
 * not real calls from elsewhere and groups the rest by the element that encloses them. Each group
 * becomes one child node whose usage count and reference list record every call it makes. The
 * search scope follows the browser's scope type, and the child array comes from a HashMap, so its
 * order is unspecified.
 */
package com.jetbrains.php.hierarchy.call;

import com.intellij.ide.hierarchy.CallHierarchyBrowserBase;
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopes;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.scope.packageSet.NamedScope;
import com.intellij.psi.search.scope.packageSet.NamedScopesHolder;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.hierarchy.PhpHierarchyUtils;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PhpCallerMethodsTreeStructure extends HierarchyTreeStructure {
  private final String myScopeType;

  public PhpCallerMethodsTreeStructure(final Project project, final Function method, final String scopeType) {
    super(project, new PhpCallHierarchyNodeDescriptor(project, null, method, true, false));
    myScopeType = scopeType;
  }

  /**
   * Lets every node show as expandable without first building its children.
   */
  public boolean isAlwaysShowPlus() {
    return true;
  }

  protected Object[] buildChildren(final HierarchyNodeDescriptor descriptor) {
    final PhpPsiElement enclosingElement = ((PhpCallHierarchyNodeDescriptor)descriptor).getEnclosingElement();
    if (!(enclosingElement instanceof Function)) {
      return ArrayUtil.EMPTY_OBJECT_ARRAY;
    }
    final Function method = (Function)enclosingElement;
    // All-project scope is the fallback. It stays when the class scope is chosen but the base
    // element is a plain function, and when no named scope matches the scope type.
    SearchScope searchScope = GlobalSearchScope.allScope(myProject);
    if (CallHierarchyBrowserBase.SCOPE_CLASS.equals(myScopeType)) {
      final Function baseMethod = (Function)((PhpCallHierarchyNodeDescriptor)getBaseDescriptor()).getTargetElement();
      if (baseMethod instanceof Method) {
        final PhpClass containingClass = ((Method)baseMethod).getContainingClass();
        // A method outside any class gets the empty scope, which finds no references.
        searchScope = containingClass == null ? GlobalSearchScope.EMPTY_SCOPE : new LocalSearchScope(containingClass);
      }
    }
    else if (CallHierarchyBrowserBase.SCOPE_PROJECT.equals(myScopeType)) {
      searchScope = GlobalSearchScopes.projectProductionScope(myProject);
    }
    else if (CallHierarchyBrowserBase.SCOPE_TEST.equals(myScopeType)) {
      searchScope = GlobalSearchScopes.projectTestScope(myProject);
    }
    else {
      final NamedScope namedScope = NamedScopesHolder.getScope(myProject, myScopeType);
      if (namedScope != null) {
        searchScope = GlobalSearchScopes.filterScope(myProject, namedScope);
      }
    }

    // Searching the super declarations as well means calls that resolve to an inherited
    // declaration of the same name are also counted.
    final List<Function> deepestSuperMethods = findAllSuperClassesImplementingFunction(method);
    final Map<PhpPsiElement,PhpCallHierarchyNodeDescriptor> methodToDescriptorMap = new HashMap<PhpPsiElement, PhpCallHierarchyNodeDescriptor>(); // PsiMethod --> CallHierarchyNodeDescriptor
    for (final Function deepestSuperMethod : deepestSuperMethods) {
      // Each processor call returns true so the search always continues; filtering only skips the
      // current reference.
      ReferencesSearch.search(deepestSuperMethod, searchScope, true).forEach(new Processor<PsiReference>() {
        public boolean process(final PsiReference reference) {
          if (reference.getElement().getParent() instanceof Function) {
            // skip functions
            return true;
          }
          // For a class method, a method reference with no qualifying expression is skipped. A
          // parent:: call is skipped only when the class that parent resolves to is a superclass
          // of the method's own class.
          if (method instanceof Method && reference instanceof MethodReference) {
            final PhpExpression phpReference = ((MethodReference)reference).getClassReference();
            if (phpReference == null) {
              return true;
            }
            ClassReference classOwner = null;
            if (phpReference instanceof ClassReference) {
              classOwner = (ClassReference)phpReference;
            } else if (phpReference instanceof PhpReference) {
              final PsiElement resolveResult = ((PhpReference)phpReference).resolve();
              if (resolveResult instanceof ClassReference) {
                classOwner = (ClassReference)resolveResult;
              }
            }

            if (classOwner != null && "parent".equals(classOwner.getText())) {
              final PsiElement resolvedType = classOwner.resolve();
              if (resolvedType instanceof PhpClass) {
                final PhpClass superClass = (PhpClass)resolvedType;
                final PhpClass methodClass = ((Method)method).getContainingClass();
                if (methodClass != null && PhpClassHierarchyUtils.isSuperClass(superClass, methodClass, false)) {
                  // skip parent::*() calls
                  return true;
                }
              }
            }
          }
          if (reference instanceof PsiElement) {
            final PsiElement parent = ((PsiElement)reference).getParent();
            if (parent instanceof NewExpression) {
              final ASTNode astNode = parent.getNode();
              if (astNode != null && astNode.findChildByType(PhpElementTypes.CLASS_REFERENCE) != reference) {
                // skip references in a new expression other than its class reference
                return true;
              }
            }
          } else {
            // skip unknown elements
            return true;
          }

          final PsiElement element = reference.getElement();
          final PhpPsiElement key = PhpCallHierarchyNodeDescriptor.getEnclosingElement(element);
          if (key == null) {
            // skip unknown enclosing elements
            return true;
          }
          // The lock guards the plain HashMap in case the search calls the processor from more
          // than one thread. Keying by enclosing element means two calls from the same caller
          // produce one node, with its usage count raised once and both references added.
          synchronized (methodToDescriptorMap) {
            PhpCallHierarchyNodeDescriptor d = methodToDescriptorMap.get(key);
            if (d == null) {
              d = new PhpCallHierarchyNodeDescriptor(
                myProject, descriptor, element, false, true);
              methodToDescriptorMap.put(key, d);
            }
            else {
              d.incrementUsageCount();
            }
            d.addReference(reference);
          }
          return true;
        }
      });
    }

    return methodToDescriptorMap.values().toArray(new Object[methodToDescriptorMap.size()]);
  }

  /**
   * Returns the given function first, followed by every same-named method of the classes from
   * findSuperClassesForMethod, walked from the last list entry to the first. For example, classes
   * [A, B] that both declare foo give [foo, B::foo, A::foo]. A plain function, a nameless method
   * or a method outside a class yields only the function itself.
   */
  private static List<Function> findAllSuperClassesImplementingFunction(final Function function) {
    final List<Function> result = new LinkedList<Function>();
    result.add(function);
    if (function instanceof Method) {
      final Method method = (Method)function;
      final PhpClass phpClass = method.getContainingClass();
      final String methodName = method.getName();
      if (methodName == null) {
        return result;
      }

      if (phpClass != null) {
        List<PhpClass> superClasses = PhpHierarchyUtils.findSuperClassesForMethod(phpClass, method);
        for (int i = superClasses.size() - 1; i >= 0; i--) {
          Collection<Method> methods = superClasses.get(i).getMethods();
          for (Method methodIter : methods) {
            if (methodIter != null && methodName.equals(methodIter.getName())) {
              result.add(methodIter);
            }
          }
        }
      }

      return result;
    }
    return result;
  }
}
