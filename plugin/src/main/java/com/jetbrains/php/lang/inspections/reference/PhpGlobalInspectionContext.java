/*
 * Queues, per run of a global inspection, the usage searches that the unused declaration analysis
 * defers. Callers get the one instance tied to their GlobalInspectionContext and enqueue requests
 * that pair a graph element with a processor. Code that later reads the public lists runs each
 * search and passes its results to that processor. Instances are keyed weakly by the context, so a
 * finished run's queues can be dropped along with it.
 */
package com.jetbrains.php.lang.inspections.reference;

import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.psi.PsiReference;
import com.intellij.util.Processor;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClass;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClassMember;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefConstant;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefElement;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefField;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefFunction;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The usage searches a run of the unused declaration inspection asks for outside its scope, one queue per kind: usages of a
 * field, function, method, class or constant, and the derived members / subclasses of a field, method or class.
 */
public final class PhpGlobalInspectionContext {
  /**
   * Weak keys: an entry lives only while its GlobalInspectionContext is still reachable elsewhere,
   * so the queues of finished runs are not kept alive.
   */
  private static final Map<GlobalInspectionContext, PhpGlobalInspectionContext> ourContexts = new WeakHashMap<>();

  /** Told of each usage found; returns false to stop the search. */
  public interface UsagesProcessor {
    /**
     * Called once for each usage found; the reference may be null.
     */
    boolean process(@Nullable PsiReference psiReference);

    /** False once the answer is known, so the search can be skipped. */
    boolean isSensibleToProcess();
  }

  /** One queued search: the element and who is told of what it finds. */
  public record Request<E extends PhpRefElement, P>(@NotNull E element, @NotNull P processor) {
  }

  /**
   * The queues are public and keep insertion order, and code that drains them reads them directly.
   * Requests for the same element are not merged; each call adds its own entry.
   */
  public final List<Request<PhpRefField, UsagesProcessor>> fieldUsages = new ArrayList<>();
  /**
   * Derived-member searches pass each overriding member to the processor instead of a reference.
   */
  public final List<Request<PhpRefField, Processor<PhpRefClassMember>>> derivedFields = new ArrayList<>();
  public final List<Request<PhpRefFunction, UsagesProcessor>> functionUsages = new ArrayList<>();
  public final List<Request<PhpRefMethod, UsagesProcessor>> methodUsages = new ArrayList<>();
  public final List<Request<PhpRefMethod, Processor<PhpRefClassMember>>> derivedMethods = new ArrayList<>();
  public final List<Request<PhpRefClass, UsagesProcessor>> classUsages = new ArrayList<>();
  /**
   * Subclass searches pass each derived class to the processor.
   */
  public final List<Request<PhpRefClass, Processor<PhpRefClass>>> derivedClasses = new ArrayList<>();
  public final List<Request<PhpRefConstant, UsagesProcessor>> constantUsages = new ArrayList<>();

  public static @NotNull PhpGlobalInspectionContext getInstance(@NotNull GlobalInspectionContext context) {
    // WeakHashMap is not thread-safe, so lookup and creation happen under its lock. Two threads
    // asking for the same context therefore get the same instance.
    synchronized (ourContexts) {
      return ourContexts.computeIfAbsent(context, c -> new PhpGlobalInspectionContext());
    }
  }

  /**
   * Enqueueing only appends a request; no search runs until the queue is drained.
   */
  public void enqueueFieldUsagesProcessor(@NotNull PhpRefField refField, @NotNull UsagesProcessor processor) {
    fieldUsages.add(new Request<>(refField, processor));
  }

  public void enqueueDerivedFieldUsagesProcessor(@NotNull PhpRefField refField, @NotNull Processor<PhpRefClassMember> processor) {
    derivedFields.add(new Request<>(refField, processor));
  }

  public void enqueueFunctionUsagesProcessor(@NotNull PhpRefFunction refFunction, @NotNull UsagesProcessor processor) {
    functionUsages.add(new Request<>(refFunction, processor));
  }

  public void enqueueMethodUsagesProcessor(@NotNull PhpRefMethod refMethod, @NotNull UsagesProcessor processor) {
    methodUsages.add(new Request<>(refMethod, processor));
  }

  public void enqueueDerivedMethodUsagesProcessor(@NotNull PhpRefMethod refMethod, @NotNull Processor<PhpRefClassMember> processor) {
    derivedMethods.add(new Request<>(refMethod, processor));
  }

  public void enqueueClassUsagesProcessor(@NotNull PhpRefClass refClass, @NotNull UsagesProcessor processor) {
    classUsages.add(new Request<>(refClass, processor));
  }

  public void enqueueDerivedClassesProcessor(@NotNull PhpRefClass refClass, @NotNull Processor<PhpRefClass> processor) {
    derivedClasses.add(new Request<>(refClass, processor));
  }

  public void enqueueConstantUsagesProcessor(@NotNull PhpRefConstant refConstant, @NotNull UsagesProcessor processor) {
    constantUsages.add(new Request<>(refConstant, processor));
  }
}
