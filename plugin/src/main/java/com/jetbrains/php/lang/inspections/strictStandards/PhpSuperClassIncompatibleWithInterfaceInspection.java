/*
 * Reports a concrete class that implements interfaces but inherits, from its parent class or a
 * used trait, a method that does not fit the interface method of the same name. It first gathers
 * the interface methods the class does not declare itself. PhpClassHierarchyUtils.processMethods
 * then walks the inherited methods, and the first incompatible pair is stored in Ref holders so
 * the traversal can stop. One problem is registered after the walk. It goes on the extends list
 * or, for trait methods, on the implements-list entry.
 */
package com.jetbrains.php.lang.inspections.strictStandards;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSuperClassIncompatibleWithInterfaceInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClass(final PhpClass clazz) {

        // Interfaces and traits are not checked. A class with no parent and no trait uses inherits
        // nothing, and a class with no interfaces has nothing to conflict with.
        if (clazz.isInterface() || clazz.isTrait()) return;
        if (clazz.getSuperFQN() == null && !clazz.hasTraitUses()) return;
        if (clazz.getInterfaceNames().length == 0) return;

        // Own methods implement the interface directly, so their names exclude the matching
        // interface methods from the check. PhpDoc-only methods are left out of this set.
        Set<String> ownMethodsNames = StreamEx.of(clazz.getOwnMethods()).filter(Predicate.not(PhpDocMethod.class::isInstance)).map(PhpNamedElement::getName).toSet();
        Map<String, Method> interfacesImplicitMethods = getInterfacesImplicitMethods(clazz, ownMethodsNames);
        // If the class itself declares every interface method, no inherited method can conflict.
        if (interfacesImplicitMethods.isEmpty()) return;

        // The lambda below writes its findings into these Refs; they stay null unless an
        // incompatible pair is found.
        Ref<Method> classMethod = new Ref<>(null);
        Ref<Method> interfaceMethod = new Ref<>(null);
        Ref<@Nls String> reason = new Ref<>(null);
        // The problem is anchored on the extends list unless the offending method comes from a
        // trait.
        Ref<PsiElement> target = new Ref<>(clazz.getExtendsList());
        // Both sets compare names case-insensitively, matching how PHP treats method names.
        Collection<String> processedMethodNamesFromTraits = new THashSet<>(CaseInsensitiveStringHashingStrategy.INSTANCE);
        Collection<String> processedMethodNamesFromClass = new THashSet<>(CaseInsensitiveStringHashingStrategy.INSTANCE);
        PhpClassHierarchyUtils.processMethods(clazz, clazz, (method, subClass, baseClass) -> {
          // A non-abstract trait method is recorded and still checked below. Once a trait has
          // supplied a name, any later method with that name that is not such a trait method is
          // skipped, for example an abstract trait declaration or a parent's method.
          if (subClass.isTrait() && !method.isAbstract()) {
            processedMethodNamesFromTraits.add(method.getName());
          }
          else if (processedMethodNamesFromTraits.contains(method.getName())) {
            // Methods already provided by a used trait are skipped
            return true;
          }
          PhpClass superClass = method.getContainingClass();
          // Methods whose containing class is an interface are the requirements rather than
          // implementations, so they are not compared.
          if (superClass != null && !superClass.isInterface()) {
            String methodName = method.getName();

            // We shouldn't check the same method more than once. Also we don't want to report about inconsistent method declarations
            // in our class. Note that own methods was filled in the beginning.
            if (!subClass.isTrait() && !processedMethodNamesFromClass.add(methodName)) {
              return true;
            }

            Method implementedMethod = interfacesImplicitMethods.get(methodName);
            // A method is compared only when an interface declares it, the class does not declare
            // it itself, and the interface method is a real declaration rather than a PhpDoc one.
            if (implementedMethod != null && !ownMethodsNames.contains(methodName) && !(implementedMethod instanceof PhpDocMethod)) {
              boolean interfaceMethodStatic = implementedMethod.isStatic();
              // A static mismatch takes priority. For example, an interface static f() against an
              // inherited non-static f() sets the non-static reason.
              if (method.isStatic() != interfaceMethodStatic) {
                if (interfaceMethodStatic) reason.set(PhpBundle.message("cannot.make.interface.method.non.static"));
                else reason.set(PhpBundle.message("cannot.make.interface.method.static"));
              }
              else if (implementedMethod.getAccess().isWeakerThan(method.getAccess())) {
                // This is reached when the static flags agree and the access comparison finds the
                // interface method's access weaker than the inherited method's.
                reason.set(PhpBundle.message("access.must.be.public"));
              }
              else if (PhpHierarchyChecksInspection.areDeclarationsFullyCompatible(method, implementedMethod, null)) {
                // A fully compatible pair lets the walk continue with the next method.
                return true;
              }

              // Reaching this point means a mismatch. For a plain signature mismatch, reason is
              // still null and the message carries no extra text.
              classMethod.set(method);
              interfaceMethod.set(implementedMethod);
              if (superClass.isTrait()) {
                // For a trait-supplied method, the problem points at the implements entry that
                // names the interface instead of the extends list.
                target.set(findContainingInterface(clazz.getImplementsList(), implementedMethod));
              }
              // Returning false stops processMethods, so at most one problem is reported per
              // class.
              return false;
            }
          }
          return true;
        }, false);

        if (classMethod.get() != null && interfaceMethod.get() != null) {
          PhpClass superClass = classMethod.get().getContainingClass();
          PhpClass anInterface = interfaceMethod.get().getContainingClass();
          if (superClass != null && anInterface != null) {
            holder.registerProblem(target.get(), getMessage(superClass, classMethod.get(), anInterface, interfaceMethod.get(), reason.get()));
          }
        }
      }

      // Returns the implements-list entry whose FQN matches the class containing the interface
      // method. If no entry matches, for example when the interface is only reached through
      // another interface, or the method has no containing class, the whole implements list is
      // returned.
      private @NotNull PsiElement findContainingInterface(@NotNull ImplementsList implementsList, @NotNull Method method) {
        implementsList.getReferenceElements();
        PhpClass containingInterface = method.getContainingClass();
        if (containingInterface != null) {
          String containingInterfaceFqn = containingInterface.getFQN();
          for (ClassReference implementedInterface : implementsList.getReferenceElements()) {
            if (PhpLangUtil.equalsClassNames(containingInterfaceFqn, implementedInterface.getFQN())) {
              return implementedInterface;
            }
          }
        }
        return implementsList;
      }

      // Collects the methods of the class's super interfaces, keyed by name, skipping names the
      // class declares itself. putIfAbsent keeps the first method seen when several interfaces
      // declare the same name.
      private @NotNull Map<String, Method> getInterfacesImplicitMethods(@NotNull PhpClass clazz, @NotNull Set<String> ownMethodsNames) {
        Map<String, Method> interfacesImplicitMethods = new HashMap<>();
        PhpClassHierarchyUtils.processSuperInterfaces(clazz, false, false, anInterface -> {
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

      private @NotNull @InspectionMessage String getMessage(@NotNull PhpClass superClass,
                                                           @NotNull Method superClassMethod,
                                                           @NotNull PhpClass anInterface,
                                                           @NotNull Method interfaceMethod,
                                                           @Nullable String reason) {
        // Batch runs get a fixed message. On the fly, the message names both declarations and
        // appends the reason when one was set.
        if (!isOnTheFly) return PhpBundle.message("declaration.in.parent.class.is.incompatible.with.interface");
        String baseMessage = PhpBundle.message("inspection.super.incompatible.with.interface.declaration.must.be.compatible",
                                               PhpHierarchyChecksInspection.buildSuperName(superClassMethod, superClass),
                                               PhpHierarchyChecksInspection.buildSuperName(interfaceMethod, anInterface));
        return reason != null ? PhpBundle.message("0.1", baseMessage, reason) : baseMessage;
      }
    };
  }
}
