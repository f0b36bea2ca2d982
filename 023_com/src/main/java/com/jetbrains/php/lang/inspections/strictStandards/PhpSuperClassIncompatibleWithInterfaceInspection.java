/*
 * Reports a class that gets a method from a parent class or a used trait, does not declare that
 * method itself, and lets it implement an interface method it does not match. First it gathers
 * every interface method whose name the class does not declare. Then it walks the non-interface
 * supers, looking for a method of the same name whose static flag, access, return type or
 * declaration does not fit. The first mismatch stops the walk and is stored in Ref holders, which
 * carry the results out of the lambda. One problem is then reported on the extends list or, when
 * the method came from a trait, on the matching implements reference.
 */
package com.jetbrains.php.lang.inspections.strictStandards;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSuperClassIncompatibleWithInterfaceInspection extends PhpInspection {
  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        if (!clazz.isInterface() && !clazz.isTrait()) {
          // A class with neither a parent nor trait uses has no inherited methods to check, and
          // one that implements no interfaces has nothing to match against.
          if ((clazz.getSuperFQN() != null || clazz.hasTraitUses()) && clazz.getInterfaceNames().length != 0) {
            Set<String> ownMethodsNames = StreamEx.of(clazz.getOwnMethods()).map(PhpNamedElement::getName).toSet();
            Map<String, Method> interfacesImplicitMethods = this.getInterfacesImplicitMethods(clazz, ownMethodsNames);
            if (!interfacesImplicitMethods.isEmpty()) {
              Ref<Method> classMethod = new Ref(null);
              Ref<Method> interfaceMethod = new Ref(null);
              Ref<String> reason = new Ref(null);
              // The extends list is the default target, and only the trait case changes it, so a
              // parent-class mismatch is always reported there.
              Ref<PsiElement> target = new Ref(clazz.getExtendsList());
              // Look for an inherited method that implements an interface method incompatibly
              PhpClassHierarchyUtils.processSupers(clazz, false, false, (given) -> {
                PhpClass superClass = (PhpClass)given;
                if (superClass.isInterface()) {
                  return true;
                }
                else {
                  for (Method method : superClass.getOwnMethods()) {
                    String methodName = method.getName();
                    Method implementedMethod = (Method)interfacesImplicitMethods.get(methodName);
                    if (implementedMethod != null && !ownMethodsNames.contains(methodName)) {
                      // The static check comes first, so a method that differs in both static flag
                      // and access reports only the static reason.
                      boolean interfaceMethodStatic = implementedMethod.isStatic();
                      if (method.isStatic() != interfaceMethodStatic) {
                        // For example, when the interface method is not static but the inherited
                        // method is, interfaceMethodStatic is false and the reason reads "cannot
                        // make interface method static".
                        reason.set("cannot make interface method " + (interfaceMethodStatic ? "non static" : "static"));
                      }
                      else if (implementedMethod.getAccess().isWeakerThan(method.getAccess())) {
                        reason.set("access must be public");
                      }
                      else if (this.haveCompatibleReturnTypes(implementedMethod, method) &&
                               PhpHierarchyChecksInspection.checkDeclarationsCompatibility(implementedMethod, method).first) {
                        // A compatible method does not end the walk; the next own method of this
                        // super is checked.
                        continue;
                      }

                      classMethod.set(method);
                      interfaceMethod.set(implementedMethod);
                      if (superClass.isTrait()) {
                        target.set(this.findContainingInterface(clazz.getImplementsList(), implementedMethod));
                      }

                      // Returning false stops processSupers, so only the first mismatch found is
                      // reported.
                      return false;
                    }
                  }

                  return true;
                }
              });
              if (classMethod.get() != null && interfaceMethod.get() != null) {
                PhpClass superClass = ((Method)classMethod.get()).getContainingClass();
                PhpClass anInterface = ((Method)interfaceMethod.get()).getContainingClass();
                // Without both containing classes, buildSuperName has nothing to name, so nothing
                // is reported.
                if (superClass == null || anInterface == null) {
                  return;
                }

                holder.registerProblem((PsiElement)target.get(),
                                       this.getMessage(superClass, (Method)classMethod.get(), anInterface, (Method)interfaceMethod.get(),
                                                       (String)reason.get()));
              }

            }
          }
        }
      }

      // An interface method with no declared type accepts any return type; otherwise the types
      // must be equal, so a different type counts as a mismatch even when it is narrower.
      private boolean haveCompatibleReturnTypes(@NotNull Method interfaceMethod, @NotNull Method method) {
        PhpType interfaceMethodType = interfaceMethod.getDeclaredType();
        return interfaceMethodType.isEmpty() || interfaceMethodType.equals(method.getDeclaredType());
      }

      @NotNull
      private PsiElement findContainingInterface(@NotNull ImplementsList implementsList, @NotNull Method method) {
        implementsList.getReferenceElements();
        PhpClass containingInterface = method.getContainingClass();
        if (containingInterface != null) {
          String containingInterfaceFqn = containingInterface.getFQN();

          for (final ClassReference implementedInterface : implementsList.getReferenceElements()) {
            if (PhpLangUtil.equalsClassNames(containingInterfaceFqn, implementedInterface.getFQN())) {
              return implementedInterface;
            }
          }
        }

        return implementsList;
      }

      @NotNull
      private Map<String, Method> getInterfacesImplicitMethods(@NotNull PhpClass clazz, @NotNull Set<String> ownMethodsNames) {
        Map<String, Method> interfacesImplicitMethods = ContainerUtil.newHashMap();
        PhpClassHierarchyUtils.processSuperInterfaces(clazz, false, false, (given) -> {
          PhpClass anInterface = (PhpClass)given;
          for (Method method : anInterface.getOwnMethods()) {
            String name = method.getName();
            if (!ownMethodsNames.contains(name)) {
              interfacesImplicitMethods.putIfAbsent(name, method);
            }
          }

          return true;
        });
        return interfacesImplicitMethods;
      }

      @NotNull
      private String getMessage(@NotNull PhpClass superClass, @NotNull Method superClassMethod, @NotNull PhpClass anInterface, @NotNull Method interfaceMethod, @Nullable String reason) {
        // Batch mode gives a fixed message; on the fly, both methods are named and the reason,
        // when set, is added after a comma.
        if (!isOnTheFly) {
          return "Declaration of super class incompatible with interface";
        }
        else {
          String baseMessage = PhpBundle.message("inspection.super.incompatible.with.interface.declaration.must.be.compatible",
                                                 PhpHierarchyChecksInspection.buildSuperName(superClassMethod, superClass),
                                                 PhpHierarchyChecksInspection.buildSuperName(interfaceMethod, anInterface));
          String s = reason != null ? baseMessage + ", " + reason : baseMessage;
          return s;
        }
      }
    };

    return visitor;
  }
}
