/*
 * Reports PHP references when every resolved target is marked by an @since or @removed doc tag as
 * unavailable, as judged by the PhpDeprecationProvider instances for that element. The visitor
 * resolves function, method, class, field, constant and class constant references, and check
 * reports only when the tag test holds for all targets. It then runs a data-flow test, supplied
 * lazily for each reference kind, and stays silent if that test shows the element defined at this
 * point. The public static helpers read the tag text and ask the providers about it, so other code
 * can reuse the same availability test.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpDeprecationProvider;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.PhpNamedElementImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpElementIsNotAvailableInCurrentPhpVersionInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      // Read once per visitor and passed to every language-level quick fix this visitor creates.
      private final boolean syncWithComposer = ComposerDataService.getInstance(holder.getProject()).syncLanguageLevel();

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        // Method references use one reachability result instead of the two-flag supplier, and only
        // a DEFINED result suppresses the report.
        check(reference, () -> PhpUndefinedMethodInspection.findDfaReachability(reference) == PhpUndefinedMethodInspection.Reachability.DEFINED);
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        // The supplier wraps the data-flow routine of the matching undefined-element inspection.
        // It is not run here, only inside check, and only after the tags show the element
        // unavailable.
        Supplier<Boolean> dfaReachableSupplier = createDfaReachableSupplier((banDfaDefinedRef, banDfaUndefinedRef) -> {
          PhpUndefinedFunctionInspection.processDfaReachability(reference, banDfaDefinedRef, banDfaUndefinedRef);
        });
        check(reference, dfaReachableSupplier);
      }

      @Override
      public void visitPhpClassReference(ClassReference reference) {
        Supplier<Boolean> dfaReachableSupplier = createDfaReachableSupplier((banDfaDefinedRef, banDfaUndefinedRef) -> {
          PhpUndefinedClassInspection.processDfaReachability(reference, banDfaDefinedRef, banDfaUndefinedRef);
        });
        check(reference, dfaReachableSupplier);
      }

      @Override
      public void visitPhpClassConstantReference(ClassConstantReference reference) {
        Supplier<Boolean> dfaReachableSupplier = createDfaReachableSupplier((banDfaDefinedRef, banDfaUndefinedRef) -> {
          PhpExpression classReference = reference.getClassReference();
          // Only a class constant reached through a ClassReference gets data-flow analysis. For
          // any other class expression both flags stay false, the supplier returns false and the
          // report stands.
          if (classReference instanceof ClassReference) {
            PhpUndefinedClassConstantInspection.performDfaReachability(reference, ((PhpReference)classReference), banDfaDefinedRef,
                                                                       banDfaUndefinedRef);
          }
        });
        check(reference, dfaReachableSupplier);
      }

      @Override
      public void visitPhpFieldReference(FieldReference reference) {
        Supplier<Boolean> dfaReachableSupplier = createDfaReachableSupplier((banDfaDefinedRef, banDfaUndefinedRef) -> {
          PhpUndefinedFieldInspection.processDfaReachability(reference, banDfaDefinedRef, banDfaUndefinedRef);
        });
        check(reference, dfaReachableSupplier);
      }

      @Override
      public void visitPhpConstantReference(ConstantReference reference) {
        Supplier<Boolean> dfaReachableSupplier = createDfaReachableSupplier((banDfaDefinedRef, banDfaUndefinedRef) -> {
          PhpUndefinedConstantInspection.processDfaReachability(reference, banDfaDefinedRef, banDfaUndefinedRef);
        });
        check(reference, dfaReachableSupplier);
      }

      private Supplier<Boolean> createDfaReachableSupplier(BiConsumer<Ref<Boolean>, Ref<Boolean>> consumer) {
        // Each call starts from fresh false flags. If the routine sets defined to true and leaves
        // undefined false, the result is true and check returns without reporting. If it sets both
        // flags, the result is false.
        return () -> {
          Ref<Boolean> banDfaUndefinedRef = new Ref<>(Boolean.FALSE);
          Ref<Boolean> banDfaDefinedRef = new Ref<>(Boolean.FALSE);
          consumer.accept(banDfaDefinedRef, banDfaUndefinedRef);
          return banDfaDefinedRef.get() && !banDfaUndefinedRef.get();
        };
      }

      private void check(PhpReference reference, Supplier<Boolean> dfaReachableSupplier) {
        // With no resolved targets there is nothing to judge, so nothing is reported.
        Collection<? extends PsiElement> elements = PhpDeprecationInspection.multiResolve(reference);
        if (elements.isEmpty()) return;
        // Non-named targets never count as not available here, so mixed results are not
        // reported by either branch.
        if (ContainerUtil.all(elements, element -> notAvailableBySinceTag(element))) {
          // The data-flow test runs only after every target fails the tag check, so references to
          // available elements never pay for it.
          if (dfaReachableSupplier.get()) return;
          // The highest @since level is chosen so that switching to it covers every target:
          // targets tagged 7.4 and 8.0 give 8.0. DEFAULT stands in for a tag that
          // PhpLanguageLevel.parse cannot read.
          PhpLanguageLevel version = versions(elements, "@since").max(Comparator.naturalOrder()).orElse(PhpLanguageLevel.DEFAULT);
          LocalQuickFix fix = PhpLanguageLevelInspection.getSwitchLanguageLevelQuickFix(holder.getProject(), version, syncWithComposer, isOnTheFly);
          holder.registerProblem(reference, PhpBundle.message("php.element.is.available.starting.with.php.version",
                                                              reference.getName(), version.getPresentableName()), fix);
        }
        else if (ContainerUtil.all(elements, element -> notAvailableByRemovedTag(element))) {
          if (dfaReachableSupplier.get()) return;

          // The lowest @removed level is reported, since it is the first level at which some
          // target is gone: tags 7.4 and 8.0 give 7.4. No quick fix is offered for a removal.
          PhpLanguageLevel removedVersion = versions(elements, "@removed").min(Comparator.naturalOrder()).orElse(PhpLanguageLevel.DEFAULT);
          holder.registerProblem(reference, PhpBundle.message("php.element.was.removed.in.php.version", reference.getName(),
                                                              removedVersion.getPresentableName()));
        }
      }
    };
  }

  /**
   * The check the visitor runs for a class constant reference, for use outside the visitor: true
   * when data flow shows the constant defined at this point and never undefined. It runs when asked.
   */
  public static @NotNull Supplier<Boolean> createDfaReachabilitySupplier(@NotNull ClassConstantReference reference) {
    // When the class expression is not a ClassReference, both flags stay false and the supplier
    // returns false.
    return () -> {
      Ref<Boolean> banDfaUndefinedRef = new Ref<>(Boolean.FALSE);
      Ref<Boolean> banDfaDefinedRef = new Ref<>(Boolean.FALSE);
      PhpExpression classReference = reference.getClassReference();
      if (classReference instanceof ClassReference) {
        PhpUndefinedClassConstantInspection.performDfaReachability(reference, (PhpReference)classReference, banDfaDefinedRef,
                                                                   banDfaUndefinedRef);
      }
      return banDfaDefinedRef.get() && !banDfaUndefinedRef.get();
    };
  }

  public static boolean notAvailableByRemovedTag(PsiElement element) {
    if (element instanceof PhpNamedElement) {
      String removedVersion = getVersion((PhpNamedElement)element, "@removed");
      // This is true only when an @removed tag is present and isRemovedInCurrentPhpVersion agrees.
      // An element that is not named is never reported as removed.
      return removedVersion != null & isRemovedInCurrentPhpVersion((PhpNamedElement)element);
    }
    return false;
  }

  public static boolean notAvailableBySinceTag(PsiElement element) {
    // Anything that is not a named element has no tags to read and is treated as not matching.
    if (!(element instanceof PhpNamedElement)) return false;
    String version = getVersion((PhpNamedElement)element, "@since");
    return version != null && !isAvailableInCurrentPhpVersion((PhpNamedElement)element, version);
  }

  /**
   * Each element is cast to PhpNamedElement, so callers must pass only collections that passed
   * notAvailableBySinceTag or notAvailableByRemovedTag for every element, because both reject
   * elements that are not named. Elements without the tag are dropped, and version text that
   * cannot be read becomes DEFAULT.
   */
  private static @NotNull Stream<@Nullable PhpLanguageLevel> versions(Collection<? extends PsiElement> elements, String tag) {
    return elements.stream().map(e -> getVersion((PhpNamedElement)e, tag))
      .filter(Objects::nonNull)
      .map(versionString -> ObjectUtils.notNull(PhpLanguageLevel.parse(versionString), PhpLanguageLevel.DEFAULT));
  }

  public static boolean isAvailableInCurrentPhpVersion(@NotNull PhpNamedElement element) {
    // An element with neither tag counts as available.
    return isAvailableInCurrentPhpVersion(element, getVersion(element, "@since")) && !isRemovedInCurrentPhpVersion(element);
  }

  private static boolean isRemovedInCurrentPhpVersion(@NotNull PhpNamedElement element) {
    return isRemovedInCurrentPhpVersion(element, getVersion(element, "@removed"));
  }

  public static boolean isRemovedInCurrentPhpVersion(@NotNull PhpNamedElement element, String removedVersion) {
    if (removedVersion == null) return false;

    List<PhpDeprecationProvider> providers = PhpDeprecationProvider.getProvidersForElement(element);
    // Removal needs at least one provider and agreement from all of them. With no providers, the
    // element is never treated as removed.
    return !providers.isEmpty() && providers.stream().allMatch(provider -> provider.isDeprecated(element, removedVersion));
  }

  private static boolean isAvailableInCurrentPhpVersion(@NotNull PhpNamedElement element, @Nullable String version) {
    // A missing @since tag sets no lower bound, so the element counts as available.
    if (version == null) return true;

    List<PhpDeprecationProvider> providers = PhpDeprecationProvider.getProvidersForElement(element);
    // A single provider that reports the version unavailable is enough here, unlike the removal
    // check, which needs every provider to agree. With no providers, noneMatch yields true.
    return providers.stream().noneMatch(provider -> provider.isNotAvailable(element, version));
  }

  private static String getVersion(PhpNamedElement element, String tagName) {
    // Class aliases never yield a version, so they pass both tag checks as available.
    if (element instanceof PhpClassAlias) {
      return null;
    }

    PhpDocComment comment = element.getDocComment();
    // Only the first tag with the given name is read. A missing doc comment or tag gives null,
    // which callers treat as no constraint.
    PhpDocTag sinceTag = comment != null ? ArrayUtil.getFirstElement(comment.getTagElementsByName(tagName)) : null;
    if (sinceTag == null) {
      return null;
    }

    return PhpNamedElementImpl.getVersionString(sinceTag);
  }
}
