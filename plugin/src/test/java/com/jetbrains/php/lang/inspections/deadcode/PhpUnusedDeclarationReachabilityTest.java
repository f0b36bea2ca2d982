/*
 * Builds a small reference graph by hand (a function main, and a class A with the methods run,
 * create and unused), marks main as an entry point and runs the unused declaration inspection's
 * reachability pass over it. The anonymous RefManager hands the fixed node list to a visitor, and
 * the anonymous inspection context returns that manager. So the pass works over these five nodes,
 * and the test then reads back which ones it marked reachable.
 */
package com.jetbrains.php.lang.inspections.deadcode;

import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.codeInspection.ex.GlobalInspectionContextBase;
import com.intellij.codeInspection.reference.RefElementImpl;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.reference.RefVisitor;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.inspections.reference.PhpRefManager;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClassImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefFunctionImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethodImpl;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The unused declaration inspection's reachability walk over a small graph: an instance method waits for its class. */
class PhpUnusedDeclarationReachabilityTest {
  @Test
  void instanceMethodBecomesReachableOnceAStaticFactoryInstantiatesItsClass() {
    PhpRefClassImpl refClass = new PhpRefClassImpl("A", null);
    PhpRefMethodImpl run = new PhpRefMethodImpl("run", null, refClass);
    PhpRefMethodImpl create = new PhpRefMethodImpl("create", null, refClass);
    PhpRefMethodImpl unused = new PhpRefMethodImpl("unused", null, refClass);
    // Marking create as a static constructor is what lets reaching it count as instantiating A,
    // which the delayed run waits for.
    create.setWithStaticConstructor(true);
    List.of(run, create, unused).forEach(refClass::addMember);
    PhpRefFunctionImpl main = new PhpRefFunctionImpl("main", null);
    // main calls run before it calls the factory: run is delayed until the class is instantiated
    main.getOutReferences().add(run);
    main.getOutReferences().add(create);
    // No node references unused, so it is the case that must stay unreachable.
    List<RefElementImpl> graph = List.of(main, refClass, run, create, unused);
    RefManager refManager = new RefManager() {
      @Override
      public void iterate(RefVisitor visitor) {
        // Visits the nodes in list order: main first, then the class and its methods.
        graph.forEach(node -> node.accept(visitor));
      }
    };
    PhpRefManager.getEntryPointsManager(refManager).addEntryPoint(main, false);
    GlobalInspectionContext context = new GlobalInspectionContextBase() {
      @Override
      public RefManager getRefManager() {
        return refManager;
      }

      @Override
      public Project getProject() {
        return null;
      }

      @Override
      public StdJobDescriptors getStdJobDescriptors() {
        return new StdJobDescriptors();
      }
    };

    new PhpUnusedDeclarationInspection().checkForReachableRefs(context);

    assertTrue(refClass.isReachable());
    assertTrue(create.isReachable());
    assertTrue(run.isReachable());
    // The class is reachable but this member is not, so a method is not reached just because its
    // class is.
    assertFalse(unused.isReachable());
  }
}
