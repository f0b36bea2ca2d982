/*
 * Answers definition searches for PHP elements by feeding implementations to the consumer. For a
 * class, every subclass the PHP index knows under its fully qualified name is passed on; for a
 * method, each overriding method found through the class hierarchy is passed on. Both lookups run
 * inside read actions because they read the index and PSI. The result is false once the consumer
 * asks to stop, and true otherwise, including for any element that is not a class or method.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.searches.DefinitionsScopedSearch;
import com.intellij.util.Processor;
import com.intellij.util.QueryExecutor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.NotNull;

class PhpDefinitionsSearchExecutor implements QueryExecutor<PsiElement, DefinitionsScopedSearch.SearchParameters> {

  @Override
  public boolean execute(@NotNull final DefinitionsScopedSearch.SearchParameters queryParameters, @NotNull final Processor<PsiElement> consumer) {
    final PsiElement sourceElement = queryParameters.getElement();

    if (sourceElement instanceof PhpNamedElement) {
      final PhpIndex phpIndex = PhpIndex.getInstance(sourceElement.getProject());

      if (sourceElement instanceof PhpClass) {
        return ReadAction.compute(() -> {
          PhpClass clazz = (PhpClass)sourceElement;
          String name = clazz.getFQN();
          // ContainerUtil.process stops and returns false as soon as the consumer returns false.
          return ContainerUtil.process(phpIndex.getAllSubclasses(name), consumer);
        });
      }
      else if (sourceElement instanceof Method) {
        // The callback also receives the subclass and base class, but only the overriding method
        // is handed to the consumer.
        return ReadAction.compute(() -> PhpClassHierarchyUtils.processOverridingMembers((PhpClassMember)sourceElement, phpIndex, (method, subClass, baseClass) -> consumer.process(method)));
      }
    }

    // Returning true lets the definitions search continue with other executors.
    return true;
  }
}
