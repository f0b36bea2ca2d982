/*
 * Answers a definitions search for a PHP class or method by passing each found element to the
 * consumer. A class is resolved through the project's PHP index and a method through the class
 * hierarchy helper. Each lookup runs inside a read action, and its boolean result is returned, so
 * the consumer can stop the search early.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiElement;
import com.intellij.util.Processor;
import com.intellij.util.QueryExecutor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Definitions of a class are its subclasses, and definitions of a method are the methods
 * overriding it. Any other element yields nothing and returns true.
 */
class PhpDefinitionsSearchExecutor implements QueryExecutor<PsiElement, PsiElement> {
  public boolean execute(@NotNull final PsiElement sourceElement, @NotNull final Processor<PsiElement> consumer) {
    if (sourceElement instanceof PhpNamedElement) {
      // The index is fetched once here and captured by both anonymous classes below.
      final PhpIndex phpIndex = PhpIndex.getInstance(sourceElement.getProject());

      if (sourceElement instanceof PhpClass) {
        // The index and PSI reads must happen under a read lock, so both lookups are wrapped in
        // runReadAction.
        return ApplicationManager.getApplication().runReadAction(new Computable<Boolean>() {
          @Override
          public Boolean compute() {
            final PhpClass clazz = (PhpClass)sourceElement;
            String fqn = clazz.getFQN();
            // A class without a name has no subclasses to look up, so the search simply continues.
            if (clazz.getName() != null) {
              final Collection<PhpClass> subclasses = phpIndex.getAllSubclasses(fqn);
              // ContainerUtil.process stops at the first subclass the consumer rejects and returns
              // false, which ends the search.
              return ContainerUtil.process(subclasses, consumer);
            }
            return true;
          }
        });
      }
      else if (sourceElement instanceof Method) {
        return ApplicationManager.getApplication().runReadAction(new Computable<Boolean>() {
          @Override
          public Boolean compute() {
            return PhpClassHierarchyUtils.processOverriddenMethods(((Method)sourceElement), phpIndex,
                                                                   new PhpClassHierarchyUtils.HierarchyMethodProcessor() {
              @Override
              public boolean process(final Method method, final PhpClass subClass, final PhpClass baseClass) {
                // Only the overriding method reaches the consumer; the subclass and base class are
                // dropped, and the consumer's answer is handed back to the hierarchy walk.
                return consumer.process(method);
              }
            });
          }
        });
      }
    }
    // Reached for elements that are not PhpNamedElement, and for named elements that are neither a
    // class nor a method.
    return true;
  }
}
