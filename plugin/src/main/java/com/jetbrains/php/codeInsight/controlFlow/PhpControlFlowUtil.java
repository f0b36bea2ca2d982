/*
 * Walks the control-flow graph of a PHP scope, forward through successors and backward through
 * predecessors, using a work deque and a BitSet of visited instruction numbers; also maps PSI
 * elements to their instructions. Backward walks take an AppendPredecessorsStrategy that picks
 * which incoming edges to follow. Those strategies call alwaysNonEmptyArray to drop a skipped-loop
 * edge when that loop's array is known to be non-empty. alwaysNonEmptyArray itself walks with a
 * strategy that never asks this, so the two cannot recurse into each other. That check and the
 * by-reference check store their answers per instruction and name through PhpControlFlowCacheUtil.
 */
package com.jetbrains.php.codeInsight.controlFlow;

import com.intellij.openapi.diagnostic.ControlFlowException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.IntRef;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubBuildCachedValuesManager;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpClassDeclarationInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpFunctionDeclarationInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpFinallyHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpFirstClassCallableInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpForLoopHostInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpLoopHostInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpThrowInterruptionInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpInstructionExplicitStopListener;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldInObjectContextInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessConstantInstruction;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpControlFlowUtil {
  private static final Logger LOG = Logger.getInstance(PhpControlFlowUtil.class);
  /**
   * Cache key under which alwaysNonEmptyArray stores its answer for an instruction, looked up
   * further by array name.
   */
  private static final Key<Map<String, Boolean>> ALWAYS_NON_EMPTY_ARRAY = Key.create("php.array.always.non.empty");
  /**
   * Cache key under which hasPredecessorWithRefAccess stores its answer for the start access,
   * looked up further by variable name.
   */
  private static final Key<Map<String, Boolean>> HAS_REF_ACCESS = Key.create("php.has.ref.access");

  /**
   * Builds, per scope holder, a multimap from variable name to the numbers of instructions that
   * may make that variable a non-empty array. The result is cached with the holder as its
   * dependency, so it is rebuilt when the holder changes.
   */
  private static final StubBuildCachedValuesManager.StubBuildCachedValueProvider<MultiMap<CharSequence, Integer>, PhpScopeHolder>
    POTENTIAL_NON_EMPTY_VARIABLE_NAMES_PROVIDER = new StubBuildCachedValuesManager.StubBuildCachedValueProvider<>(
    "php.potentialNonEmptyVariableNames", holder -> doGetPotentialNonEmptyVariableNames(holder));

  /**
   * Follows every predecessor except one: the original predecessor recorded for a skipped loop,
   * when alwaysNonEmptyArray says the loop's array is non-empty at that predecessor.
   */
  private static final AppendPredecessorsStrategy ALL_APPEND_PREDECESSOR_STRATEGY = (instruction, pool, initialNumber, predecessors)  -> {
    PhpControlFlowBuilder.PhpSkippedLoopInstruction skipLoopPredecessor = ((PhpInstructionImpl)instruction).getSkipLoopPredecessor();

    for (int i = 0, size = predecessors.size(); i < size; ++i) {
      PhpInstruction predecessor = predecessors.get(i);
      if (!alwaysNonEmpty(skipLoopPredecessor, predecessor)) {
        pool.add(predecessor);
      }
    }
  };
  /**
   * Follows only predecessors numbered lower than the current instruction, so edges arriving from
   * later instructions are dropped. For example, at instruction 10 with predecessors 7 and 15,
   * only 7 is queued.
   */
  private static final AppendPredecessorsStrategy IGNORE_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY = (instruction, pool, initialNumber, predecessors) -> {
    int num = instruction.num();
    PhpControlFlowBuilder.PhpSkippedLoopInstruction skipLoopPredecessor = ((PhpInstructionImpl)instruction).getSkipLoopPredecessor();

    for (int i = 0, size = predecessors.size(); i < size; ++i) {
      PhpInstruction predecessor = predecessors.get(i);
      if (num > predecessor.num()) {
        if (!alwaysNonEmpty(skipLoopPredecessor, predecessor)) {
          pool.add(predecessor);
        }
      }
    }
  };
  /**
   * Like the back-edge filter above, but compares each predecessor with the number of the
   * instruction the walk started from, not the current one.
   */
  private static final AppendPredecessorsStrategy IGNORE_INITIAL_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY = new MyIgnoreInitialBackEdgesAppendPredecessorsStrategy();

  // Same as above, but never asks whether a skipped loop's array is non-empty (avoids recursion from alwaysNonEmptyArray)
  private static final AppendPredecessorsStrategy IGNORE_INITIAL_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY_WITHOUT_CHECKS = new MyIgnoreInitialBackEdgesAppendPredecessorsStrategy() {
    @Override
    protected boolean alwaysNonEmpty(PhpControlFlowBuilder.PhpSkippedLoopInstruction skippedLoopInstruction,
                                     PhpInstruction predecessor) {
      return false;
    }
  };


  private PhpControlFlowUtil() {

  }

  /**
   * Decides whether arrayName is certainly a non-empty array when control reaches the instruction.
   * It walks backward, and every path must end at a write that makes the array non-empty. A path
   * also ends on a read, a write of some other value, the entry point, or a cached false, and any
   * of these makes the answer false.
   */
  public static boolean alwaysNonEmptyArray(PhpInstruction instruction, String arrayName) {
    PhpScopeHolder holder = PhpPsiUtil.getScopeHolder(instruction.getAnchor());
    // Cheap filter: with no candidate write numbered at or below this instruction there is nothing
    // to find. For example, candidate writes at 4 and 12 with the instruction at 3 give false
    // without any walk.
    if (!ContainerUtil.exists(getPotentialNonEmptyVariableNames(holder).get(arrayName),
                              number -> instruction.num() >= number)) {
      return false;
    }

    Ref<Boolean> alwaysNonEmpty = new Ref<>(false);
    Ref<Boolean> ambiguity = new Ref<>(false);

    // Only predecessors numbered below the starting instruction are followed. The WITHOUT_CHECKS
    // strategy never prunes skipped-loop edges, because pruning would call back into this method.
    processPredecessors(instruction, false, IGNORE_INITIAL_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY_WITHOUT_CHECKS,
                        new PhpInstructionProcessor() {
                          @Override
                          public boolean processInstruction(PhpInstruction instruction) {
                            // An earlier answer cached for an instruction on the path settles that
                            // path: true counts as a non-empty write and false as ambiguity.
                            // Either way, the path stops there.
                            Boolean previouslyComputedResult =
                              PhpControlFlowCacheUtil.tryFetchPreviouslyComputedResultFromCache(instruction, arrayName,
                                                                                                ALWAYS_NON_EMPTY_ARRAY);
                            if (previouslyComputedResult != null) {
                              if (previouslyComputedResult) alwaysNonEmpty.set(true);
                              else ambiguity.set(true);
                              return false;
                            }

                            return super.processInstruction(instruction);
                          }


                          @Override
                          public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
                            if (!super.processAccessVariableInstruction(instruction)) return false;
                            if (!PhpLangUtil.equalsVariableNames(instruction.getVariableName(), arrayName)) return true;

                            PhpAccessInstruction.Access access = instruction.getAccess();
                            // A read or read-by-reference of the array on a path makes the answer
                            // ambiguous, and that path stops.
                            if (access instanceof PhpAccessInstruction.ReadOrReadRefAccess) {
                              ambiguity.set(true);
                              return false;
                            }
                            // A whole-variable write settles the path. It counts as non-empty only
                            // when nonEmptyElement accepts the assigned value, such as $a = [1];
                            // any other value, such as $a = [], makes the answer ambiguous.
                            if (access.isWrite()) {
                              if (nonEmptyElement(((PhpAccessVariableInstructionImpl)instruction).getAssignedValue())) {
                                alwaysNonEmpty.set(true);
                              }
                              else {
                                ambiguity.set(true);
                              }
                              return false;
                            }
                            return true;
                          }

                          @Override
                          public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
                            if (!super.processArrayAccessInstruction(instruction)) return false;

                            // Writing through an element of the array, such as $a[] = 1 or $a['k']
                            // = 1, counts as a non-empty write, and the path stops.
                            if (PhpLangUtil.equalsVariableNames(PhpVariableInferredTypeAnalyzerProcessor.getBaseVariableName(instruction), arrayName)) {
                              if (instruction.getAccess().isWrite()) {
                                alwaysNonEmpty.set(true);
                                return false;
                              }
                            }

                            return true;
                          }

                          @Override
                          public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
                            // Reaching the scope's entry point means some path had no deciding
                            // write.
                            ambiguity.set(true);
                            return false;
                          }
                        });

    // One ambiguous path is enough to spoil the answer. For example, paths ending at $a = [1] and
    // at the entry point give false.
    boolean res = !ambiguity.get() && alwaysNonEmpty.get();

    // Only PhpInstructionImpl instances are written to the cache.
    if (instruction instanceof PhpInstructionImpl) {
      PhpControlFlowCacheUtil.updateCache(instruction, arrayName, res, ALWAYS_NON_EMPTY_ARRAY);
    }

    return res;
  }

  private static MultiMap<CharSequence, Integer> getPotentialNonEmptyVariableNames(@Nullable PhpScopeHolder holder) {
    // With no scope holder the map is empty, so alwaysNonEmptyArray returns false early.
    if (holder == null) return MultiMap.empty();

    return StubBuildCachedValuesManager.getCachedValueStubBuildOptimized(holder, POTENTIAL_NON_EMPTY_VARIABLE_NAMES_PROVIDER);
  }

  @NotNull
  private static CachedValueProvider.Result<MultiMap<CharSequence, Integer>> doGetPotentialNonEmptyVariableNames(@NotNull PhpScopeHolder holder) {
    MultiMap<CharSequence, Integer> potentialNonEmptyVariableNames = MultiMap.create();
    processFlow(holder.getControlFlow(), new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (nonEmptyElement(((PhpAccessVariableInstructionImpl)instruction).getAssignedValue())) {
          potentialNonEmptyVariableNames.putValue(instruction.getVariableName(), instruction.num());
        }
        return super.processAccessVariableInstruction(instruction);
      }

      @Override
      public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
        CharSequence name = PhpVariableInferredTypeAnalyzerProcessor.getBaseVariableName(instruction);
        if (instruction.getAccess().isWrite()) {
          potentialNonEmptyVariableNames.putValue(name, instruction.num());
        }
        return super.processArrayAccessInstruction(instruction);
      }
    });

    return CachedValueProvider.Result.create(potentialNonEmptyVariableNames, holder);
  }

  /**
   * Recursive test on an assigned value. For a + expression, either operand being non-empty is
   * enough, so $x + [1] gives true while [] + [] gives false. Array literals go to
   * isNonEmptyArrayCreation. Any other value, including null or a variable, gives false.
   */
  private static boolean nonEmptyElement(@Nullable PsiElement value) {
    if (value instanceof BinaryExpression && ((BinaryExpression)value).getOperationType() == PhpTokenTypes.opPLUS) {
      return nonEmptyElement(((BinaryExpression)value).getLeftOperand()) ||
             nonEmptyElement(((BinaryExpression)value).getRightOperand());
    }

    if (value instanceof ArrayCreationExpression array) {
      return isNonEmptyArrayCreation(array);
    }

    return false;
  }

  /**
   * A literal counts as non-empty when any child is a key => value element or is not an unpacked
   * argument. So [1, ...$b] counts, while [...$b] alone does not.
   */
  static boolean isNonEmptyArrayCreation(@NotNull ArrayCreationExpression array) {
    return ArrayCreationExpressionImpl.children(array).stream().anyMatch(
      child -> child instanceof ArrayHashElement || !ArrayCreationExpressionImpl.isUnpackedArrayArgument(child));
  }

  /**
   * True only when predecessor is the original predecessor recorded in the skipped-loop data and
   * the loop's array is non-empty there. A null skipped-loop value gives false, so nothing is
   * pruned.
   */
  public static boolean alwaysNonEmpty(PhpControlFlowBuilder.PhpSkippedLoopInstruction skipLoopPredecessor, PhpInstruction predecessor) {
    return skipLoopPredecessor != null && predecessor == skipLoopPredecessor.getOriginalPredecessor() &&
           alwaysNonEmptyArray(predecessor, skipLoopPredecessor.getArrayName());

  }

  public static void processSuccessors(@NotNull PhpInstruction instruction, boolean visitSelf, @NotNull PhpInstructionProcessor processor) {
    // Starts with an empty visited set, so every reachable instruction can be processed once.
    processSuccessors(instruction, visitSelf, processor, new BitSet());
  }

  /**
   * Breadth-first forward walk, where each instruction number is processed at most once per
   * visited set. A processor returning false ends only that branch, unless the processor also asks
   * to halt the whole walk. A caller that passes its own visited set can skip instructions handled
   * by an earlier walk.
   */
  public static void processSuccessors(@NotNull PhpInstruction instruction, boolean visitSelf, @NotNull PhpInstructionProcessor processor,
                                       BitSet visited) {
    // Filled by for-loop hosts while their successors are appended. When a key instruction is
    // dequeued again after it was visited, its mapped instruction is queued at that point and then
    // removed, so it is queued only once.
    Map<PhpInstruction, PhpInstruction> skippedLoopFalseHostInstruction = new HashMap<>();
    Deque<PhpInstruction> processorPool = new ArrayDeque<>();

    // Without visitSelf the walk starts at the successors, so the start instruction is processed
    // only if a cycle leads back to it.
    if (visitSelf)
      processorPool.add(instruction);
    else {
      appendSuccessors(instruction, instruction, processorPool, skippedLoopFalseHostInstruction);
    }

    int c = 0;
    // The head is removed at the end of each step, and each step checks for cancellation.
    for (; !processorPool.isEmpty(); processorPool.removeFirst(), ProgressManager.checkCanceled()) {
      PhpInstruction curInstruction = processorPool.getFirst();

      if (!visited.get(curInstruction.num())) {
        visited.set(curInstruction.num());

        // A throw-interruption instruction counts as a stop when the processor asks for that. Its
        // successors are then not followed, exactly as if processing had returned false.
        if (!stopOnThrowInspection(processor, curInstruction) && curInstruction.process(processor)) {
          appendSuccessors(curInstruction, instruction, processorPool, skippedLoopFalseHostInstruction);
        }
        else if (processor.shouldHaltTraversal()) {
          processorPool.clear();
          return;
        }
      }
      else if (skippedLoopFalseHostInstruction.containsKey(curInstruction)) {
          processorPool.add(skippedLoopFalseHostInstruction.remove(curInstruction));
      }

      // guard against runaway traversal on huge or malformed flows
      if (c++ > 200000) {
        throw new PhpControlFlowException("Control flow (Successors) is too big. Initial instruction=" + instruction + " Last instruction=" + curInstruction);
      }
    }
  }

  /**
   * True for a throw-interruption instruction when the processor asks traversal to stop at throws.
   */
  private static boolean stopOnThrowInspection(PhpInstructionProcessor processor, PhpInstruction instruction) {
    return instruction instanceof PhpThrowInterruptionInstruction && processor.stopTraverseOnThrowInterruptingInstruction();
  }

  /**
   * Only for-loop hosts numbered after the start, whose condition runs at least once, use their
   * own successor logic, which may park an edge in the map. If that logic adds nothing to the
   * pool, the plain successors are appended instead.
   */
  private static void appendSuccessors(@NotNull PhpInstruction instruction, @NotNull PhpInstruction originalInstruction,
                                       Deque<PhpInstruction> processorPool, Map<PhpInstruction, PhpInstruction> skippedLoopFalseHostInstruction) {
    if (originalInstruction.num() < instruction.num() && instruction instanceof PhpForLoopHostInstructionImpl && ((PhpForLoopHostInstructionImpl)instruction).conditionExecutedAtLeastOnce()) {
      int prevSize = processorPool.size();
      ((PhpForLoopHostInstructionImpl)instruction).appendSuccessors(processorPool, skippedLoopFalseHostInstruction);
      if (processorPool.size() > prevSize) {
        return;
      }
    }
    instruction.appendSuccessors(processorPool);
  }

  public static void processPredecessors(@NotNull PhpInstruction instruction, boolean visitSelf, @NotNull PhpInstructionProcessor processor) {
    // Default backward walk that follows every predecessor, apart from the skipped-loop pruning.
    processPredecessors(instruction, visitSelf, ALL_APPEND_PREDECESSOR_STRATEGY, processor);
  }

  @ApiStatus.Internal
  public static void processPredecessors(@NotNull PhpInstruction instruction, boolean visitSelf, @NotNull PhpInstructionProcessor processor, BitSet visited) {
    processPredecessors(instruction, visitSelf, ALL_APPEND_PREDECESSOR_STRATEGY, processor, visited);
  }

  public static void processPredecessorsIgnoreBackEdges(@NotNull PhpInstruction instruction, boolean visitSelf, @NotNull PhpInstructionProcessor processor) {
    // Backward walk that drops predecessors numbered at or above the current instruction.
    processPredecessors(instruction, visitSelf, IGNORE_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY, processor);
  }

  public static void processPredecessorsIgnoreInitialBackEdges(@NotNull PhpInstruction instruction, boolean visitSelf,
                                                               @NotNull PhpInstructionProcessor processor) {
    processPredecessors(instruction, visitSelf, IGNORE_INITIAL_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY, processor);
  }

  @ApiStatus.Internal
  public static void processPredecessors(@NotNull PhpInstruction instruction, boolean visitSelf,
                                         @NotNull AppendPredecessorsStrategy appendPredecessorsStrategy,
                                         @NotNull PhpInstructionProcessor processor) {
    // The BitSet argument is only an initial size; the set grows as higher numbers are set.
    processPredecessors(instruction, visitSelf, appendPredecessorsStrategy, processor, new BitSet(instruction.num()));
  }

  /**
   * Main breadth-first backward walk, in which the strategy chooses which predecessors are queued.
   * toSkip holds ambiguous-condition instructions; when the processor opts in, these count as
   * passed without being shown to it. Edges deferred for for-loops wait in
   * initialEdgesToSkipInFirstPass. They are released when their loop host is dequeued again after
   * being visited, or when nothing else would be queued.
   */
  public static void processPredecessors(@NotNull PhpInstruction instruction, boolean visitSelf,
                                         @NotNull AppendPredecessorsStrategy appendPredecessorsStrategy,
                                         @NotNull PhpInstructionProcessor processor, BitSet visited) {
    BitSet toSkip = new BitSet(visited.size());

    int initialNumber = instruction.num();

    // loop-entry edges deferred until the rest of the graph has been walked
    IntRef mapSize = new IntRef(0);
    // A set-valued multimap, so the same deferred edge is stored only once per loop host. mapSize
    // mirrors its total value count.
    MultiMap<PhpInstruction, PhpInstruction> initialEdgesToSkipInFirstPass = MultiMap.createSet();

    Deque<PhpInstruction> processorPool = new ArrayDeque<>(50);
    if (visitSelf) processorPool.add(instruction);
    else {
      appendPredecessors(instruction, appendPredecessorsStrategy, initialNumber, processorPool, initialEdgesToSkipInFirstPass, mapSize);
      setAmbiguousPredecessors((PhpInstructionImpl)instruction, processor, toSkip);
    }

    int c = 0;
    for (; !processorPool.isEmpty(); processorPool.removeFirst(), ProgressManager.checkCanceled()) {
      PhpInstruction curInstruction = processorPool.getFirst();

      // Reports when the start instruction is reached through a cycle before it has been visited,
      // which happens only when visitSelf is false.
      if (!visitSelf && curInstruction == instruction && !visited.get(curInstruction.num())) {
        processor.handleSelfInstructionRecurringProcess(instruction, curInstruction);
      }

      if (!visited.get(curInstruction.num())) {
        visited.set(curInstruction.num());

        // A toSkip instruction passes without calling the processor, so the walk continues to its
        // predecessors.
        boolean result = !stopOnThrowInspection(processor, curInstruction) && (toSkip.get(curInstruction.num()) || curInstruction.process(processor));

        // Predecessors of an instruction flagged as terminating after finally are followed only
        // when the start instruction has a containing finally host.
        if (result && (!((PhpInstructionImpl)curInstruction).isTerminatesAfterFinally() || ((PhpInstructionImpl)instruction).getContainingBlockFinallyHostInstruction() != null)) {
          appendPredecessors(curInstruction, appendPredecessorsStrategy, initialNumber, processorPool, initialEdgesToSkipInFirstPass, mapSize);
          setAmbiguousPredecessors((PhpInstructionImpl)curInstruction, processor, toSkip);
        }
        else if (!result && processor instanceof PhpInstructionExplicitStopListener) {
          ((PhpInstructionExplicitStopListener)processor).handleExplicitTraversalTermination();
        }

        if (!result && processor.shouldHaltTraversal()) {
          processorPool.clear();
          return;
        }

        // On reaching the finally host that encloses the start, its interruptible predecessors are
        // queued directly, bypassing the strategy, but only when it has no catch clauses. The
        // visited check still stops them being processed twice.
        if (curInstruction instanceof PhpFinallyHostInstruction && ((PhpInstructionImpl)instruction).getContainingBlockFinallyHostInstruction() == curInstruction) {
          if (!((PhpFinallyHostInstruction)curInstruction).haveCatchClauses())
            processorPool.addAll(((PhpFinallyHostInstruction)curInstruction).getInterruptiblePredecessors());
        }
      }
      else {
        if (curInstruction == instruction) {
          processor.handleSelfInstructionRecurringProcess(instruction, curInstruction);
        }

        // Dequeuing an instruction that was already visited releases the edges deferred under it,
        // such as a for-loop host's initial instruction, and keeps mapSize in step.
        Collection<PhpInstruction> removed = ObjectUtils.notNull(initialEdgesToSkipInFirstPass.remove(curInstruction), () -> Collections.emptySet());
        mapSize.set(mapSize.get() - removed.size());
        processorPool.addAll(removed);
      }

      // guard against runaway traversal on huge or malformed flows
      if (c++ > 200000) {
        throw new PhpControlFlowException("Control flow (Predecessors) is too big. Initial instruction=" + instruction + " Last instruction=" + curInstruction);
      }
    }
  }

  /**
   * When a for-loop condition has a false result and a predecessor is a for-loop host whose
   * condition runs at least once, that host's initial instruction is deferred under the host.
   * Every deferred edge, whichever host it came from, is then removed from this instruction's
   * predecessors. If the strategy queues nothing, all deferred instructions are offered to the
   * strategy, but they stay in the map.
   */
  private static void appendPredecessors(@NotNull PhpInstruction instruction, @NotNull AppendPredecessorsStrategy appendPredecessorsStrategy,
                                         int initialNumber, Deque<PhpInstruction> processorPool,
                                         MultiMap<PhpInstruction, PhpInstruction> initialEdgesToSkipInFirstPass, IntRef mapSize) {
    List<PhpInstruction> predecessors = instruction.getPredecessors();

    if (instruction instanceof PhpConditionInstruction && !((PhpConditionInstruction)instruction).getResult()) {
      for (PhpInstruction predecessor : predecessors) {
        if (predecessor instanceof PhpForLoopHostInstructionImpl && ((PhpForLoopHostInstructionImpl)predecessor).conditionExecutedAtLeastOnce()) {
          PhpInstruction skip = ((PhpForLoopHostInstructionImpl)predecessor).getInitialInstructionToSkip();
          if (!initialEdgesToSkipInFirstPass.get(predecessor).contains(skip)) {
            mapSize.inc();
            initialEdgesToSkipInFirstPass.putValue(predecessor, skip);
          }
        }
      }
    }

    // Reading mapSize avoids building the values view when nothing is deferred.
    Collection<PhpInstruction> instructionsToSkip = mapSize.get() > 0 ? initialEdgesToSkipInFirstPass.values() : Collections.emptyList();

    if (!instructionsToSkip.isEmpty()) {
      for (PhpInstruction predecessor : predecessors) {
        if (instructionsToSkip.contains(predecessor)) {
          // Subtracting into a new list leaves the instruction's own predecessor list untouched.
          predecessors = new ArrayList<>(ContainerUtil.subtract(predecessors, instructionsToSkip));
          break;
        }
      }
    }

    int prevSize = processorPool.size();
    appendPredecessorsStrategy.appendPredecessors(instruction, processorPool, initialNumber, predecessors);
    // nothing else to follow: fall back to the deferred edges
    if (processorPool.size() == prevSize) {
      appendPredecessorsStrategy.appendPredecessors(instruction, processorPool, initialNumber, new ArrayList<>(instructionsToSkip));
    }
  }

  /**
   * Marks the instruction's ambiguous-condition instructions by number, but only when the
   * processor asks for them to be skipped.
   */
  private static void setAmbiguousPredecessors(PhpInstructionImpl instruction, @NotNull PhpInstructionProcessor processor, BitSet toSkip) {
    if (processor.shouldSkipAmbiguousPredecessors()) {
      for (PhpInstruction ambiguousInstruction : instruction.getAmbiguousConditionsInstructions()) {
        toSkip.set(ambiguousInstruction.num());
      }
    }
  }

  /**
   * Linear scan in instruction-array order that ignores edges. It returns the index of the first
   * instruction whose processing returned false, or the array length if there is none. For
   * example, stopping at the third of five instructions returns 2.
   */
  public static int processFlow(@NotNull PhpControlFlow controlFlow, @NotNull PhpInstructionProcessor processor) {
    PhpInstruction[] instructions = controlFlow.getInstructions();

    int i = 0;
    for (; i < instructions.length; ++i) {
      ProgressManager.checkCanceled();

      if (!instructions[i].process(processor)) {
        break;
      }
    }

    return i;
  }

  /**
   * Linear scan that hands every loop host instruction to the processor. A false result ends the
   * scan.
   */
  public static void processLoopInstructions(@NotNull PhpControlFlow controlFlow, @NotNull Processor<PhpLoopHostInstructionImpl> processor) {
    processFlow(controlFlow, new PhpInstructionProcessor() {
      @Override
      public boolean processHostInstruction(PhpHostInstruction instruction) {
        if (instruction instanceof PhpLoopHostInstructionImpl)
          return processor.process((PhpLoopHostInstructionImpl)instruction);
        return true;
      }
    });
  }

  public static @Nullable <T extends PhpAccessInstruction> T getAccessInstruction(@Nullable PhpPsiElement anchor,
                                                                                  @NotNull Class<T> instructionClass) {
    // A null anchor gives null, and so does an anchor with no scope holder.
    if (anchor == null) return null;
    return getAccessInstructionInScopeHolder(PhpPsiUtil.getScopeHolder(anchor), anchor, instructionClass);
  }

  public static @Nullable <T extends PhpAccessInstruction> T getAccessInstructionInScopeHolder(@Nullable PhpScopeHolder scopeHolder,
                                                                                          @NotNull PhpPsiElement anchor,
                                                                                          @NotNull Class<T> instructionClass) {
    if (scopeHolder == null) return null;

    PhpControlFlow flow = scopeHolder.getControlFlow();
    return flow.getInstruction(anchor, instructionClass);
  }

  public static @Nullable PhpAccessVariableInstruction getAccessVariableInstruction(final @NotNull PhpControlFlow controlFlow, final @NotNull Variable variable) {
    PhpInstruction[] instructions = controlFlow.getInstructions();
    // processFlow stops at the access whose anchor is this exact variable and returns its index.
    int i = processFlow(controlFlow, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (instruction.getAnchor() == variable) return false;
        return true;
      }
    });
    // A stop at index 0, or a scan that runs to the end, gives null.
    return i == 0 || i == instructions.length ? null : (PhpAccessVariableInstruction) instructions[i];
  }

  /**
   * Identity match on the anchor over the flow of the variable's own scope holder; the first match
   * wins.
   */
  public static @Nullable PhpAccessVariableInstruction getAccessVariableInstruction(final @NotNull Variable variable) {
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(variable);
    if (scopeHolder == null) return null;
    PhpInstruction[] instructions = scopeHolder.getControlFlow().getInstructions();
    for (PhpInstruction instruction : instructions) {
      if (instruction instanceof PhpAccessVariableInstruction && variable == ((PhpAccessVariableInstruction) instruction).getAnchor()) {
        return (PhpAccessVariableInstruction) instruction;
      }
    }
    return null;
  }

  /**
   * Same identity scan as for variables, for a constant reference.
   */
  public static @Nullable PhpAccessConstantInstruction getAccessConstantInstruction(final @NotNull ConstantReference constantReference) {
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(constantReference);
    if (scopeHolder == null) return null;

    PhpInstruction[] instructions = scopeHolder.getControlFlow().getInstructions();
    for (PhpInstruction instruction : instructions) {
      if (instruction instanceof PhpAccessConstantInstruction && constantReference == ((PhpAccessConstantInstruction) instruction).getAnchor()) {
        return (PhpAccessConstantInstruction) instruction;
      }
    }
    return null;
  }

  /**
   * Same identity scan for a field reference, in a scope holder supplied by the caller.
   */
  public static @Nullable PhpAccessFieldInObjectContextInstruction getAccessFieldInObjectContextInstruction(final @NotNull PhpScopeHolder scopeHolder, final @NotNull FieldReference fieldReference) {
    PhpInstruction[] instructions = scopeHolder.getControlFlow().getInstructions();
    for (PhpInstruction instruction : instructions) {
      if (instruction instanceof PhpAccessFieldInObjectContextInstruction && fieldReference == ((PhpAccessFieldInObjectContextInstruction) instruction).getAnchor()) {
        return (PhpAccessFieldInObjectContextInstruction) instruction;
      }
    }
    return null;
  }

  /**
   * True for field access through $this, or through a class reference that PhpLangUtil treats as
   * self.
   */
  public static boolean isInObjectContext(final @NotNull FieldReference fieldReference) {
    PhpExpression reference = fieldReference.getClassReference();
    return reference instanceof Variable && PhpLangUtil.isThisReference((Variable) reference)
             || reference instanceof ClassReference && PhpLangUtil.isSelfReference((ClassReference) reference);
  }

  public static @Nullable PhpCallInstruction getCallInstruction(@NotNull FunctionReference functionReference) {
    return getInstruction(functionReference, PhpCallInstruction.class);
  }

  public static @Nullable <T extends PhpInstruction> T getInstruction(@NotNull PsiElement anchor, Class<T> aClass) {
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(anchor);
    // Returns null when the anchor has no scope holder.
    return scopeHolder != null ? scopeHolder.getControlFlow().getInstruction(anchor, aClass) : null;
  }

  /**
   * Looks the reference up in its own scope holder's flow by the first-class-callable instruction
   * class.
   */
  public static @Nullable PhpFirstClassCallableInstructionImpl getFirstClassCallableInstruction(@NotNull PhpCallableFunction reference) {
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(reference);
    return scopeHolder.getControlFlow().getInstruction(reference, PhpFirstClassCallableInstructionImpl.class);
  }

  public static @Nullable PhpStatementInstruction getStatementInstruction(@NotNull PhpControlFlow controlFlow,
                                                                          @NotNull Statement statement) {
    return controlFlow.getInstruction(statement, PhpStatementInstruction.class);
  }

  public static @Nullable PhpStatementInstruction getStatementInstruction(@NotNull Statement statement) {
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(statement);
    return scopeHolder != null ? scopeHolder.getControlFlow().getInstruction(statement, PhpStatementInstruction.class) : null;
  }

  /**
   * Backward walk in which only accesses to a variable with the same name reach the given
   * processor's access method; accesses to other variables are passed over.
   */
  public static void processPreviousVariableAccesses(@NotNull PhpAccessVariableInstruction point, boolean processSelf,
                                                     @NotNull PhpInstructionProcessor processor) {
    processPredecessors(point, processSelf, new MyVariableInstructionProcessor(point.getVariableName(), processor));
  }

  /**
   * Forward walk collecting accesses to the named variable. With successorsOnly, each branch stops
   * at its first such access, giving only the nearest accesses; otherwise every reachable access
   * is collected. With no match, the shared EMPTY_ARRAY is returned.
   */
  public static PhpAccessVariableInstruction @NotNull [] getFollowingVariableAccessInstructions(@NotNull PhpInstruction point,
                                                                                                @NotNull CharSequence variableName,
                                                                                                boolean successorsOnly) {
    List<PhpAccessVariableInstruction> followingAccesses = new ArrayList<>();
    processSuccessors(point, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName())) {
          followingAccesses.add(instruction);
          return !successorsOnly;
        }

        return true;
      }
    });
    return followingAccesses.isEmpty() ? PhpAccessVariableInstruction.EMPTY_ARRAY
                                       : followingAccesses.toArray(PhpAccessVariableInstruction.EMPTY_ARRAY);
  }

  /**
   * Backward walk that ends at the first moment candidate is processed. The instruction itself
   * counts only when reached through a cycle, since visitSelf is false.
   */
  public static boolean isPredecessor(@NotNull PhpInstruction instruction, @NotNull PhpInstruction candidate) {
    Ref<Boolean> isReachedRef = new Ref<>(false);
    processPredecessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processInstruction(PhpInstruction curInstruction) {
        if (curInstruction == candidate) {
          isReachedRef.set(true);
        }

        return !isReachedRef.get();
      }
    });

    return isReachedRef.get();
  }

  /**
   * True only for a closure whose use list holds a variable of the same name that
   * PhpWorkaroundUtil.isReadReference accepts. A non-closure, a missing or empty use list, or an
   * unreadable name gives false.
   */
  public static boolean isReferencedInUseList(@NotNull Function function, @NotNull Variable accessedVariable) {
    if (!function.isClosure()) return false;

    PhpUseList useList =
      PsiTreeUtil.findChildOfType(function, PhpUseList.class);
    if (useList == null) return false;

    Variable[] variables = PsiTreeUtil.getChildrenOfType(useList, Variable.class);
    if (ArrayUtil.isEmpty(variables)) return false;

    if (!accessedVariable.canReadName()) return false;
    String accessedVariableName = accessedVariable.getName();

    for (Variable variable : variables) {
      if (PhpLangUtil.equalsVariableNames(variable.getName(), accessedVariableName) && PhpWorkaroundUtil.isReadReference(variable)) {
        return true;
      }
    }

    return false;
  }

  public static boolean isPassByRefParameter(@NotNull Variable accessedVariable) {
    // Only the first local resolve result is checked.
    PsiElement resolvedElement = accessedVariable.resolveLocal().stream().findFirst().orElse(null);
    return resolvedElement instanceof Parameter && ((Parameter)resolvedElement).isPassByRef();
  }

  /**
   * Backward walk that stops at the first earlier access of the same name, other than the start
   * access itself, with read-ref or write-ref access. An answer already cached for the start
   * access and name ends the walk with that answer. The result, true or false, is always written
   * to the cache.
   */
  public static Boolean hasPredecessorWithRefAccess(@NotNull PhpAccessVariableInstruction accessInstruction, @NotNull Variable variable) {
    Ref<Boolean> isReferenced = new Ref<>(false);
    processPredecessors(accessInstruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processInstruction(PhpInstruction instruction) {
        Boolean result = PhpControlFlowCacheUtil.tryFetchPreviouslyComputedResultFromCache(accessInstruction, variable.getName(), HAS_REF_ACCESS);
        if (result != null) {
          isReferenced.set(result);
          return false;
        }

        return super.processInstruction(instruction);
      }

      @Override
      public boolean processAccessVariableInstruction(@NotNull PhpAccessVariableInstruction instruction) {
        if (!super.processAccessVariableInstruction(instruction)) return false;

        if (instruction != accessInstruction && PhpLangUtil.equalsVariableNames(variable.getName(), instruction.getVariableName())) {
          PhpAccessInstruction.Access access = instruction.getAccess();
          isReferenced.set(isReferenced.get() || access.isWriteRef() || access.isReadRef());
        }

        return !isReferenced.get();
      }
    });

    Boolean result = isReferenced.get();

    PhpControlFlowCacheUtil.updateCache(accessInstruction, variable.getName(), result, HAS_REF_ACCESS);
    return result;
  }

  /**
   * Only variable anchors with readable names qualify. Inside a function, a by-reference use-list
   * entry or a by-reference parameter decides at once. Otherwise the cached backward search
   * decides.
   */
  public static boolean isReferenced(@NotNull PhpScopeHolder scopeHolder, @NotNull PhpAccessVariableInstruction accessInstruction) {
    PhpPsiElement anchor = accessInstruction.getAnchor();
    if (anchor instanceof Variable) {
      Variable accessedVariable = (Variable)anchor;
      if (!accessedVariable.canReadName()) return false;

      if (scopeHolder instanceof Function &&
          (isReferencedInUseList((Function)scopeHolder, accessedVariable) || isPassByRefParameter(accessedVariable))) {
        return true;
      }
      return hasPredecessorWithRefAccess(accessInstruction, accessedVariable);
    }
    return false;
  }

  /**
   * Walks the flow of every namespace and then the file's own flow. Cancellation is rethrown; other
   * failures are swallowed, and control-flow exceptions among them are not logged.
   */
  public static void processFile(@NotNull PhpFile file, @NotNull PhpInstructionProcessor collector) {
    try {
      StreamEx.of(file.getTopLevelDefs().values())
              .select(PhpNamespace.class)
              .map(PhpScopeHolder::getControlFlow)
              .append(file.getControlFlow())
              .forEach(cf -> processFlow(cf, collector));
    }
    catch (ProcessCanceledException e) {
      throw e;
    }
    catch (Exception e) {
      if (!(e instanceof ControlFlowException)) {
        LOG.warn("Exception while building control flow for " + file.getName(), e);
      }
    }
  }

  @FunctionalInterface
  public interface AppendPredecessorsStrategy {
    /**
     * Implementations add the chosen predecessors to pool. The extra number is the number of the
     * instruction the walk started from.
     */
    void appendPredecessors(@NotNull PhpInstruction instruction, @NotNull Collection<PhpInstruction> pool, int intitialNumber, List<PhpInstruction> predecessors);
  }

  private static class MyIgnoreInitialBackEdgesAppendPredecessorsStrategy implements AppendPredecessorsStrategy {
    @Override
    public void appendPredecessors(@NotNull PhpInstruction instruction, @NotNull Collection<PhpInstruction> pool, int intitialNumber, List<PhpInstruction> predecessors) {
      PhpControlFlowBuilder.PhpSkippedLoopInstruction skipLoopPredecessor = ((PhpInstructionImpl)instruction).getSkipLoopPredecessor();

      for (int i = 0, size = predecessors.size(); i < size; ++i) {
        PhpInstruction predecessor = predecessors.get(i);
        if (intitialNumber > predecessor.num()) {
          if (!alwaysNonEmpty(skipLoopPredecessor, predecessor)) {
            pool.add(predecessor);
          }
        }
      }
    }

    /**
     * Overridable so a subclass can turn off skipped-loop pruning.
     */
    protected boolean alwaysNonEmpty(PhpControlFlowBuilder.PhpSkippedLoopInstruction skippedLoopInstruction,
                                     PhpInstruction predecessor) {
      return PhpControlFlowUtil.alwaysNonEmpty(skippedLoopInstruction, predecessor);
    }
  }

  /**
   * Wraps a processor so that only accesses to one variable name reach it, while halting is passed
   * back to the walk.
   */
  private static class MyVariableInstructionProcessor extends PhpInstructionProcessor {
    private final PhpInstructionProcessor myProcessor;
    private final CharSequence myVariableName;

    MyVariableInstructionProcessor(@NotNull CharSequence variableName, PhpInstructionProcessor processor) {
      myVariableName = variableName;
      myProcessor = processor;
    }

    @Override
    public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
      if (PhpLangUtil.equalsVariableNames(myVariableName, instruction.getVariableName())) {
        return myProcessor.processAccessVariableInstruction(instruction);
      }

      return true;
    }

    @Override
    public boolean processInstruction(PhpInstruction instruction) {
      // Other instructions are dispatched to the wrapped processor. Its halt request is copied to
      // this wrapper because the walk checks the wrapper's shouldHaltTraversal.
      boolean res = instruction.process(myProcessor);
      if (myProcessor.shouldHaltTraversal()) {
        haltTraversal();
      }

      return res;
    }
  }

  /**
   * After an instruction passes, the flow of every closure recorded after it is scanned linearly
   * with this same processor, so closures nested inside them are expanded too. Any false result
   * ends the scan.
   */
  @ApiStatus.Internal
  public static class PhpClosureVisitingInstructionProcessor extends PhpInstructionProcessor {

    @Override
    public boolean processInstruction(PhpInstruction instruction) {
      if (!super.processInstruction(instruction)) {
        return false;
      }
      for (Function function : ((PhpInstructionImpl)instruction).getClosuresAfter()) {
        for (PhpInstruction closureInstruction : function.getControlFlow().getInstructions()) {
          if (!closureInstruction.process(this)) {
            return false;
          }
        }
      }
      return true;
    }
  }

  /**
   * Besides the current flow, scans linearly the flow of each declared function and of every own
   * method of each declared class, descending recursively up to a depth limit.
   */
  public static class PhpRecursiveInstructionProcessor extends PhpInstructionProcessor {
    private static final int DEPTH_LIMIT = 100;

    private int myDepth = 0;

    @Override
    public boolean processFunctionDeclarationInstruction(PhpFunctionDeclarationInstruction instruction) {
      processFlow(instruction.getFunctionDeclaration());

      return super.processFunctionDeclarationInstruction(instruction);
    }

    @Override
    public boolean processClassDeclarationInstruction(PhpClassDeclarationInstruction instruction) {
      for (Method method : instruction.getClassDeclaration().getOwnMethods()) {
        processFlow(method);
      }

      return super.processClassDeclarationInstruction(instruction);
    }

    /**
     * Depth is counted before the comparison, so with a limit of 100 up to 101 nested levels are
     * scanned. The decrement runs even when the scan is skipped, so the counter stays balanced.
     * The nested scan's result is ignored.
     */
    private void processFlow(@NotNull PhpScopeHolder scopeHolder) {
      if (myDepth++ <= getLimit()) {
        PhpControlFlowUtil.processFlow(scopeHolder.getControlFlow(), this);
      }
      myDepth--;
    }

    /**
     * Subclasses may override this to allow more or less nesting.
     */
    protected int getLimit() {
      return DEPTH_LIMIT;
    }
  }
}
