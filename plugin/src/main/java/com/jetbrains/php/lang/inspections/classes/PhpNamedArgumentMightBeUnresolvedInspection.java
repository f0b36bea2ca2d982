/*
 * Reports named arguments in PHP method calls whose name may resolve differently depending on the
 * receiver's runtime class. For each call, named arguments are paired with their name tokens and
 * checked against each resolved method. For a method in a class that is not final and not a trait,
 * the overriding methods are searched for one whose parameters disagree with the argument name,
 * and the name token is flagged. Each argument is flagged at most once per call.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNamedArgumentMightBeUnresolvedInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        PsiElement[] arguments = reference.getParameters();
        // Pairs each argument with its name token and keeps only the named ones; this set shrinks
        // as arguments are reported, so later resolved methods skip them.
        Collection<Pair<PsiElement, PsiElement>> namedArguments = Arrays.stream(arguments)
          .map(argument -> Pair.create(argument, ParameterListImpl.getNameIdentifier(argument)))
          .filter(p -> p.second != null).collect(Collectors.toSet());

        if (namedArguments.isEmpty()) {
          return;
        }

        // A reference may resolve to more than one function; each is checked in turn against the
        // arguments not yet reported.
        Collection<Function> functions = PhpAnnotatorVisitor.resolveFunctions(reference);

        for (Function function : functions) {
          // Every named argument has already been reported, so nothing remains to check.
          if (namedArguments.isEmpty()) {
            return;
          }
          // Only real methods can be overridden; methods declared in PHPDoc are skipped.
          if (!(function instanceof Method) || function instanceof PhpDocMethod) {
            continue;
          }
          PhpClass containingClass = ((Method)function).getContainingClass();
          // A final class cannot be subclassed, so no override can rename the parameter; methods
          // in traits or outside a class are skipped too.
          if (containingClass == null || containingClass.isTrait() || containingClass.isFinal()) {
            continue;
          }
          List<Parameter> parameters = Arrays.asList(function.getParameters());
          // A variadic parameter also collects unknown named arguments, so no name can fail to
          // bind for this method.
          if (ContainerUtil.exists(parameters, candidate -> candidate.isVariadic())) {
            continue;
          }
          // Holds the arguments reported for this method; they are removed from the pending set
          // only after the loop, because that set is being iterated.
          var checkedElements = new HashSet<Pair<PsiElement, PsiElement>>();
          for (var argument : namedArguments) {
            Parameter parameter =
              ContainerUtil.find(parameters,
                                 candidate -> PhpLangUtil
                                   .equalsParameterNames(candidate.getName(),
                                                         argument.second.getText()));
            // If the name matches a parameter here, look for an override that lacks it; if it
            // matches none, look for an override that has it. Example: with A::f($x) overridden by
            // B::f($y), both f(x: 1) and f(y: 1) find B::f.
            Method methodWithParameterDifferentName = parameter != null
                                                      ? findOverridingMethodWithParameterDifferentName((Method)function, parameter.getName())
                                                      : findOverridingMethodWithParameterName((Method)function, argument.second.getText());
            if (methodWithParameterDifferentName != null) {
              // When the base method has the parameter, the message names the overriding class;
              // when only an override accepts the name, it names the class of the resolved method.
              PhpClass aClass = parameter != null ? methodWithParameterDifferentName.getContainingClass() : containingClass;
              assert aClass != null;
              holder.registerProblem(argument.second,
                                     PhpBundle.message(
                                       "inspection.message.name.parameter.may.be.different.depending.on.instance.class",
                                       aClass.getPresentableFQN(),
                                       methodWithParameterDifferentName.getName()));
              checkedElements.add(argument);
            }
          }
          // Removing these keeps later resolved methods from reporting the same argument again,
          // and may empty the set so the outer loop returns early.
          namedArguments.removeAll(checkedElements);
        }
      }
    };
  }

  /**
   * Finds an override that declares a parameter with this name, or a variadic one, so the name
   * would be accepted there although the base method has no such parameter.
   */
  private static @Nullable Method findOverridingMethodWithParameterName(Method method, String argumentName) {
    return findOverridingMethod(method, member -> ContainerUtil.exists(member.getParameters(),
                                                                       candidate ->
                                                                         candidate.isVariadic() ||
                                                                         PhpLangUtil.equalsParameterNames(argumentName, candidate.getName())));
  }

  /**
   * Finds an override with neither a parameter of this name nor a variadic one, so a name that is
   * valid for the base method would fail there.
   */
  private static @Nullable Method findOverridingMethodWithParameterDifferentName(Method method, String parameterName) {
    return findOverridingMethod(method, member -> !ContainerUtil.exists(member.getParameters(),
                                                                        candidate ->
                                                                          candidate.isVariadic() ||
                                                                          PhpLangUtil.equalsParameterNames(parameterName,
                                                                                                           candidate.getName())));
  }

  /**
   * Walks the overriding methods and returns the first non-PHPDoc one that satisfies the
   * predicate, or null if none does.
   */
  private static @Nullable Method findOverridingMethod(Method method, Predicate<Method> predicate) {
    final Ref<@Nullable Method> res = new Ref<>(null);
    PhpClassHierarchyUtils.processOverridingMethods(method, new PhpClassHierarchyUtils.TypedHierarchyMemberProcessor<>() {
      @Override
      public boolean process(Method member, PhpClass subClass, PhpClass baseClass) {
        // Returning true keeps the hierarchy walk going.
        if ((member instanceof PhpDocMethod) || !predicate.test(member)) {
          return true;
        }
        res.set(member);
        // Returning false stops the walk at the first match.
        return false;
      }
    });
    return res.get();
  }

  /**
   * Reports PHP 8.0 as the lowest level, since that is the first version with named arguments.
   */
  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }
}
