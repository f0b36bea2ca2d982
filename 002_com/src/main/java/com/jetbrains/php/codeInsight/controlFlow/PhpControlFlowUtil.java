/*
 * Walks PHP control-flow graphs forward and backward with breadth-first worklists, and offers
 * helpers built on those walks. Each walk marks instruction numbers in a visited BitSet and asks a
 * PhpInstructionProcessor about every new instruction. It expands from that instruction only when
 * the processor returns true, so false prunes that path rather than ending the walk. Backward
 * walks take a pluggable AppendPredecessorsStrategy that can drop back edges, or drop a loop-skip
 * edge whose array is provably non-empty, and they defer some for-loop initial edges until their
 * loop host comes up again. Both walks poll cancellation and throw PhpControlFlowException past
 * 200,000 dequeues, while processFlow and the helpers built on it scan the instruction array in
 * index order instead.
 */
package com.jetbrains.php.codeInsight.controlFlow;

import com.intellij.openapi.diagnostic.ControlFlowException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder.PhpSkippedLoopInstruction;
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
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpForLoopHostInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpLoopHostInstructionImpl;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpInstructionExplicitStopListener;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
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

  private PhpControlFlowUtil() {
  }

  /**
   * Answers whether the array variable is provably non-empty on entry to instruction by walking
   * its predecessors, without visiting instruction itself, following only predecessors numbered
   * below it. A non-empty literal assignment or an element write sets the positive flag and ends
   * that path. Any other write, a read-or-read-ref access, or reaching the entry point sets
   * ambiguity. The result is true only when some non-empty write was found and no ambiguity was
   * seen.
   */
  public static boolean alwaysNonEmptyArray(final PhpInstruction instruction, final String arrayName) {
    final Ref<Boolean> alwaysNonEmpty = new Ref<>(Boolean.FALSE);
    final Ref<Boolean> ambiguity = new Ref<>(Boolean.FALSE);

    // The strategy without checks keeps loop-skip edges, so this walk never calls back into
    // alwaysNonEmptyArray through the predecessor filter.
    processPredecessors(instruction, false, IGNORE_INITIAL_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY_WITHOUT_CHECKS, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (!PhpLangUtil.equalsVariableNames(instruction.getVariableName(), arrayName)) {
          return true;
        }
        final PhpAccessInstruction.Access access = instruction.getAccess();
        // A read-or-read-ref access marks the result ambiguous, but the walk keeps going past it.
        if (access instanceof PhpAccessInstruction.ReadOrReadRefAccess) {
          ambiguity.set(Boolean.TRUE);
        }
        else if (access.isWrite()) {
          PsiElement assignedValue = ((PhpAccessVariableInstructionImpl)instruction).getAssignedValue();
          if (nonEmptyElement(assignedValue)) {
            alwaysNonEmpty.set(Boolean.TRUE);
          }
          else {
            ambiguity.set(Boolean.TRUE);
          }
          // Every write ends its path: earlier assignments are overwritten, so predecessors beyond
          // it cannot change the outcome.
          return false;
        }
        return true;
      }

      @Override
      public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
        if (PhpLangUtil.equalsVariableNames(PhpVariableInferredTypeAnalyzerProcessor.getBaseVariableName(instruction), arrayName)) {
          PhpAccessInstruction.Access access = instruction.getAccess();
          // Only writes through an element access count; element reads fall through and the walk
          // goes on.
          if (access.isWrite()) {
            alwaysNonEmpty.set(Boolean.TRUE);
            return false;
          }
        }
        return true;
      }

      @Override
      public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
        // Reaching the entry point means some path got here without a write to the array, so the
        // answer cannot be true.
        ambiguity.set(Boolean.TRUE);
        return true;
      }
    });
    return !ambiguity.get() && alwaysNonEmpty.get();
  }

  /**
   * Accepts an array literal with at least one child, or a + whose left or right operand
   * qualifies, checked recursively. For [] + [1] the right side has one child, so the result is
   * true; for [] + $x it is false. Null or any other expression gives false.
   */
  private static boolean nonEmptyElement(@Nullable final PsiElement value) {
    if (value instanceof BinaryExpression && ((BinaryExpression)value).getOperationType() == PhpTokenTypes.opPLUS) {
      return nonEmptyElement(((BinaryExpression)value).getLeftOperand()) || nonEmptyElement(((BinaryExpression)value).getRightOperand());
    }
    return value instanceof ArrayCreationExpression && ArrayCreationExpressionImpl.children((ArrayCreationExpression)value).limit(1).size() >= 1;
  }

  /**
   * Default strategy: enqueues every predecessor and ignores initialNumber. The exception is the
   * original predecessor of the instruction's skip-loop record, which is dropped when
   * alwaysNonEmpty confirms that the record's array is non-empty there.
   */
  private static final AppendPredecessorsStrategy ALL_APPEND_PREDECESSOR_STRATEGY = (instruction, pool, initialNumber, predecessors) -> {
    final PhpSkippedLoopInstruction skipLoopPredecessor = ((PhpInstructionImpl)instruction).getSkipLoopPredecessor();
    int size = predecessors.size();
    for (int i = 0; i < size; i++) {
      final PhpInstruction predecessor = predecessors.get(i);
      if (!alwaysNonEmpty(skipLoopPredecessor, predecessor)) {
        pool.add(predecessor);
      }
    }
  };

  /**
   * True only when a skip-loop record exists, predecessor is its original predecessor by identity,
   * and alwaysNonEmptyArray proves the record's array non-empty on entry to that predecessor. A
   * null record gives false at once, without walking.
   */
  public static boolean alwaysNonEmpty(final PhpSkippedLoopInstruction skipLoopPredecessor, final PhpInstruction predecessor) {
    return skipLoopPredecessor != null && predecessor == skipLoopPredecessor.getOriginalPredecessor() &&
           alwaysNonEmptyArray(predecessor, skipLoopPredecessor.getArrayName());
  }

  /**
   * Decides which of an instruction's predecessors go into the worklist. pool is the queue to
   * append to, and initialNumber is num() of the instruction the walk started from. predecessors
   * is the list to choose from, which appendPredecessors may have filtered into a copy.
   */
  @FunctionalInterface
  public interface AppendPredecessorsStrategy {
    void appendPredecessors(@NotNull PhpInstruction instruction, @NotNull Collection<PhpInstruction> pool, int initialNumber, List<PhpInstruction> predecessors);
  }

  /**
   * Starts a forward walk with a fresh visited set.
   */
  public static void processSuccessors(@NotNull final PhpInstruction instruction, final boolean visitSelf, @NotNull PhpInstructionProcessor processor) {
    processSuccessors(instruction, visitSelf, processor, new BitSet());
  }

  /**
   * Breadth-first forward walk. visited is marked in place, so a caller can share one BitSet
   * across several walks and no instruction is offered twice across them. With visitSelf false the
   * start is not processed at first, but it can still be processed later if a cycle reaches it.
   */
  public static void processSuccessors(@NotNull final PhpInstruction instruction, final boolean visitSelf, @NotNull PhpInstructionProcessor processor, BitSet visited) {
    // Edges deferred by for-loop hosts, keyed by the instruction whose repeated dequeue releases
    // them.
    Map<PhpInstruction, PhpInstruction> skippedLoopFalseHostInstruction = new HashMap<>();
    Deque<PhpInstruction> processorPool = new ArrayDeque<>();
    if (visitSelf) {
      processorPool.add(instruction);
    }
    else {
      appendSuccessors(instruction, instruction, processorPool, skippedLoopFalseHostInstruction);
    }

    int c = 0;
    while (processorPool.size() > 0) {
      PhpInstruction curInstruction = processorPool.getFirst();
      if (!visited.get(curInstruction.num())) {
        visited.set(curInstruction.num());
        // A false result only stops expansion from this instruction; entries already queued are
        // still processed.
        if (curInstruction.process(processor)) {
          appendSuccessors(curInstruction, instruction, processorPool, skippedLoopFalseHostInstruction);
        }
      }
      else if (skippedLoopFalseHostInstruction.containsKey(curInstruction)) {
        processorPool.add(skippedLoopFalseHostInstruction.remove(curInstruction));
      }
      processorPool.removeFirst();

      ProgressManager.checkCanceled();
      // c counts every dequeue, repeats included. The check compares before incrementing, so the
      // exception fires on the 200,002nd dequeue.
      if (c++ > 200_000) {
        throw new PhpControlFlowException("Control flow (Successors) is too big. Initial instruction=" + instruction +
                                          " Last instruction=" + curInstruction);
      }
    }
  }

  /**
   * A for-loop host whose condition runs at least once and that is numbered above the walk's start
   * may enqueue its own successors and defer others into the map. If it adds nothing, or the case
   * does not apply, the instruction's plain successors are queued.
   */
  private static void appendSuccessors(@NotNull PhpInstruction instruction, @NotNull PhpInstruction originalInstruction,
                                       Deque<PhpInstruction> processorPool,
                                       Map<PhpInstruction, PhpInstruction> skippedLoopFalseHostInstruction) {
    if (originalInstruction.num() < instruction.num() && instruction instanceof PhpForLoopHostInstructionImpl &&
        (((PhpForLoopHostInstructionImpl)instruction).conditionExecutedAtLeastOnce())) {
      int prevSize = processorPool.size();
      ((PhpForLoopHostInstructionImpl)instruction).appendSuccessors(processorPool, skippedLoopFalseHostInstruction);
      if (processorPool.size() > prevSize) {
        return;
      }
    }

    instruction.appendSuccessors(processorPool);
  }

  /**
   * Backward walk with the default strategy and a fresh visited set.
   */
  public static void processPredecessors(@NotNull PhpInstruction instruction, boolean visitSelf, @NotNull PhpInstructionProcessor processor) {
    processPredecessors(instruction, visitSelf, ALL_APPEND_PREDECESSOR_STRATEGY, processor);
  }

  @ApiStatus.Internal
  public static void processPredecessors(@NotNull PhpInstruction instruction, boolean visitSelf, @NotNull PhpInstructionProcessor processor, BitSet visited) {
    processPredecessors(instruction, visitSelf, ALL_APPEND_PREDECESSOR_STRATEGY, processor, visited);
  }

  /**
   * Follows only predecessors numbered below the current instruction and treats the others as back
   * edges.
   */
  public static void processPredecessorsIgnoreBackEdges(@NotNull PhpInstruction instruction, boolean visitSelf, @NotNull PhpInstructionProcessor processor) {
    processPredecessors(instruction, visitSelf, IGNORE_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY, processor);
  }

  /**
   * Follows only predecessors numbered below the starting instruction, so the walk never climbs
   * above its start.
   */
  public static void processPredecessorsIgnoreInitialBackEdges(@NotNull PhpInstruction instruction,
                                                               boolean visitSelf,
                                                               @NotNull PhpInstructionProcessor processor) {
    processPredecessors(instruction, visitSelf, IGNORE_INITIAL_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY, processor);
  }

  @ApiStatus.Internal
  public static void processPredecessors(@NotNull PhpInstruction instruction,
                                         boolean visitSelf,
                                         @NotNull AppendPredecessorsStrategy appendPredecessorsStrategy,
                                         @NotNull PhpInstructionProcessor processor) {
    // The BitSet size is only a capacity hint; the set grows when higher numbers are set.
    processPredecessors(instruction, visitSelf, appendPredecessorsStrategy, processor, new BitSet(instruction.num()));
  }

  /**
   * Breadth-first backward walk; visited is marked in place, as in processSuccessors. Instructions
   * flagged in toSkip count as passed: they are expanded without the processor seeing them. A
   * finally host that encloses the start and has no catch clauses also contributes its
   * interruptible predecessors.
   */
  public static void processPredecessors(@NotNull PhpInstruction instruction,
                                         boolean visitSelf,
                                         @NotNull AppendPredecessorsStrategy appendPredecessorsStrategy,
                                         @NotNull PhpInstructionProcessor processor,
                                         BitSet visited) {
    // Ambiguous-condition instructions to walk through without processing; the set is filled only
    // for DFA processors.
    final BitSet toSkip = new BitSet(visited.size());

    final int initialNumber = instruction.num();
    // For-loop initial edges deferred on the first pass, keyed by the loop host that releases them
    // when it is dequeued again.
    MultiMap<PhpInstruction, PhpInstruction> initialEdgesToSkipInFirstPass = MultiMap.createSet();

    Deque<PhpInstruction> processorPool = new ArrayDeque<>(50);
    if (visitSelf) {
      processorPool.add(instruction);
    }
    else {
      appendPredecessors(instruction, appendPredecessorsStrategy, initialNumber, processorPool, initialEdgesToSkipInFirstPass);
      // With visitSelf false the start is neither processed nor marked visited here, so a cycle
      // back to it is handled by the checks below.
      setAmbiguousPredecessors((PhpInstructionImpl)instruction, processor, toSkip);
    }

    int c = 0;
    while (processorPool.size() > 0) {
      PhpInstruction curInstruction = processorPool.getFirst();
      // When a cycle brings the start back, this is reported before the start is processed for the
      // first time.
      if (!visitSelf && curInstruction == instruction) {
        processor.handleSelfInstructionRecurringProcess(instruction, curInstruction);
      }

      if (!visited.get(curInstruction.num())) {
        visited.set(curInstruction.num());
        // Short-circuit: a toSkip instruction never reaches the processor and always counts as
        // true.
        boolean result = toSkip.get(curInstruction.num()) || curInstruction.process(processor);
        // An instruction that terminates after finally is not expanded even on true. Only a false
        // from the processor itself notifies a stop listener; neither toSkip instructions nor this
        // finally case do.
        if (result && !((PhpInstructionImpl)curInstruction).isTerminatesAfterFinally()) {
          appendPredecessors(curInstruction, appendPredecessorsStrategy, initialNumber, processorPool, initialEdgesToSkipInFirstPass);
          setAmbiguousPredecessors((PhpInstructionImpl)curInstruction, processor, toSkip);
        }
        else if(!result && processor instanceof PhpInstructionExplicitStopListener) {
          ((PhpInstructionExplicitStopListener)processor).handleExplicitTraversalTermination();
        }
        // Compared with the start instruction's enclosing finally host. When that host has no
        // catch clauses, its interruptible predecessors are queued as well, whatever the processor
        // returned.
        if (curInstruction instanceof PhpFinallyHostInstruction &&
            ((PhpInstructionImpl)instruction).getContainingBlockFinallyHostInstruction() == curInstruction &&
            !((PhpFinallyHostInstruction)curInstruction).haveCatchClauses()) {
          processorPool.addAll(((PhpFinallyHostInstruction)curInstruction).getInterruptiblePredecessors());
        }
      }
      else {
        // Later arrivals at the start are reported on each dequeue, in both visitSelf modes.
        if (curInstruction == instruction) {
          processor.handleSelfInstructionRecurringProcess(instruction, curInstruction);
        }
        // Releases, once, any initial edges deferred on this loop host; remove yields null when
        // none were stored, hence the empty-set default.
        processorPool.addAll(ObjectUtils.notNull(initialEdgesToSkipInFirstPass.remove(curInstruction), Collections::emptySet));
      }
      processorPool.removeFirst();

      ProgressManager.checkCanceled();
      // Same dequeue limit as the forward walk.
      if (c++ > 200_000) {
        throw new PhpControlFlowException("Control flow (Predecessors) is too big. Initial instruction=" + instruction +
                                          " Last instruction=" + curInstruction);
      }
    }
  }

  /**
   * Gathers the predecessors to follow. On a false condition result, a for-loop host predecessor
   * whose condition runs at least once has its initial instruction recorded as deferred. Every
   * deferred instruction is then left out of the list handed to the strategy. If the strategy adds
   * nothing, it is called again with all deferred instructions so the walk does not stall.
   */
  private static void appendPredecessors(@NotNull PhpInstruction instruction,
                                         @NotNull AppendPredecessorsStrategy appendPredecessorsStrategy,
                                         int initialNumber,
                                         Deque<PhpInstruction> processorPool,
                                         MultiMap<PhpInstruction, PhpInstruction> initialEdgesToSkipInFirstPass) {
    List<PhpInstruction> predecessors = (List)instruction.getPredecessors();
    if (instruction instanceof PhpConditionInstruction && !((PhpConditionInstruction)instruction).getResult()) {
      for (PhpInstruction predecessor : predecessors) {
        if (predecessor instanceof PhpForLoopHostInstructionImpl && ((PhpForLoopHostInstructionImpl)predecessor).conditionExecutedAtLeastOnce()) {
          initialEdgesToSkipInFirstPass.putValue(predecessor,
                                                 ((PhpForLoopHostInstructionImpl)predecessor).getInitialInstructionToSkip());
        }
      }
    }
    Collection<PhpInstruction> instructionsToSkip = initialEdgesToSkipInFirstPass.values();
    if (ContainerUtil.intersects(predecessors, instructionsToSkip)) {
      // copy, don't modify predecessors
      predecessors = new ArrayList<>(ContainerUtil.subtract(predecessors, instructionsToSkip));
    }
    int prevSize = processorPool.size();

    appendPredecessorsStrategy.appendPredecessors(instruction, processorPool, initialNumber, predecessors);

    if (processorPool.size() == prevSize) { // didn't add any predecessors - append the skipped ones
      appendPredecessorsStrategy.appendPredecessors(instruction, processorPool, initialNumber, new ArrayList<>(instructionsToSkip));
    }
  }

  /**
   * Other processor kinds leave toSkip empty, so every instruction reaches them.
   */
  private static void setAmbiguousPredecessors(PhpInstructionImpl instruction, @NotNull PhpInstructionProcessor processor, BitSet toSkip) {
    if (processor instanceof PhpDfaBasedAnalyzerProcessor) {
      for (final PhpInstruction ambiguousInstruction : instruction.getAmbiguousConditionsInstructions()) {
        toSkip.set(ambiguousInstruction.num());
      }
    }
  }

  /**
   * Visits the instruction array in index order, not along edges, and stops at the first false.
   * Returns the index of that instruction, or the array length when all returned true; an empty
   * flow gives 0. Example: a false at index 3 of 10 returns 3.
   */
  public static int processFlow(@NotNull PhpControlFlow controlFlow, @NotNull PhpInstructionProcessor processor) {
    PhpInstruction[] instructions = controlFlow.getInstructions();
    int i = 0;
    for (; i < instructions.length; i++) {
      if (!instructions[i].process(processor)) {
        break;
      }
    }
    return i;
  }

  /**
   * Hands each loop host to the processor in array order, and a false from it ends the pass. Other
   * host instructions are passed over with true.
   */
  public static void processLoopInstructions(@NotNull PhpControlFlow controlFlow, @NotNull Processor<PhpLoopHostInstructionImpl> processor) {
    processFlow(controlFlow, new PhpInstructionProcessor() {
      @Override
      public boolean processHostInstruction(PhpHostInstruction instruction) {
        if (instruction instanceof PhpLoopHostInstructionImpl) {
          return processor.process((PhpLoopHostInstructionImpl)instruction);
        }
        return true;
      }
    });
  }

  /**
   * Resolves the instruction through the control flow of anchor's scope holder; null when anchor
   * has none.
   */
  @Nullable
  public static <T extends PhpAccessInstruction> T getAccessInstruction(@NotNull PhpPsiElement anchor, @NotNull Class<T> instructionClass) {
    return getAccessInstructionInScopeHolder(PhpPsiUtil.getScopeHolder(anchor), anchor, instructionClass);
  }

  @Nullable
  public static <T extends PhpAccessInstruction> T getAccessInstructionInScopeHolder(@Nullable PhpScopeHolder scopeHolder,
                                                                                     @NotNull PhpPsiElement anchor,
                                                                                     @NotNull Class<T> instructionClass) {
    if (scopeHolder == null) {
      return null;
    }
    PhpControlFlow flow = scopeHolder.getControlFlow();
    return flow.getInstruction(anchor, instructionClass);
  }

  /**
   * Linear scan of the enclosing flow for the first call instruction whose reference is this exact
   * PSI object, compared by identity. Null when there is no scope holder or no match.
   */
  @Nullable
  public static PhpCallInstruction getCallInstruction(@NotNull FunctionReference functionReference) {
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(functionReference);
    if (scopeHolder == null) {
      return null;
    }
    for (PhpInstruction instruction : scopeHolder.getControlFlow().getInstructions()) {
      if (instruction instanceof PhpCallInstruction && functionReference == ((PhpCallInstruction)instruction).getFunctionReference()) {
        return (PhpCallInstruction)instruction;
      }
    }
    return null;
  }

  /**
   * Finds the statement instruction by identity, using processFlow's stop index. Null when nothing
   * matched, which gives an index equal to the length, and also when the match sits at index 0.
   */
  @Nullable
  public static PhpStatementInstruction getStatementInstruction(@NotNull PhpControlFlow controlFlow,
                                                               @NotNull final Statement statement) {
    PhpInstruction[] instructions = controlFlow.getInstructions();
    int i = processFlow(controlFlow, new PhpInstructionProcessor() {
      @Override
      public boolean processStatementInstruction(PhpStatementInstruction instruction) {
        return instruction.getStatement() != statement;
      }
    });
    return i == 0 || i == instructions.length ? null : (PhpStatementInstruction)instructions[i];
  }

  /**
   * Backward walk from point that shows the processor only accesses to point's variable name;
   * accesses to other names are passed over with true.
   */
  public static void processPreviousVariableAccesses(@NotNull PhpAccessVariableInstruction point, boolean processSelf, @NotNull PhpInstructionProcessor processor) {
    processPredecessors(point, processSelf, new MyVariableInstructionProcessor(point.getVariableName(), processor));
  }

  /**
   * Forward walk from point, excluding it, that collects accesses to variableName in discovery
   * order. With successorsOnly true each match stops expansion, so accesses lying beyond another
   * match are not collected; with false, every reached access is kept.
   */
  @NotNull
  public static PhpAccessVariableInstruction[] getFollowingVariableAccessInstructions(@NotNull PhpInstruction point,
                                                                                      @NotNull final CharSequence variableName,
                                                                                      final boolean successorsOnly) {
    final List<PhpAccessVariableInstruction> followingAccesses = new ArrayList<>();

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

    // Returns the shared empty array when nothing was found.
    return followingAccesses.size() == 0
           ? PhpAccessVariableInstruction.EMPTY_ARRAY
           : followingAccesses.toArray(PhpAccessVariableInstruction.EMPTY_ARRAY);
  }


  /**
   * Backward walk from instruction, excluding it, that becomes true once candidate is reached.
   * After that every call returns false, so nothing more is expanded. If candidate is instruction
   * itself, the result is true only when a cycle leads back to it.
   */
  public static boolean isPredecessor(@NotNull PhpInstruction instruction, @NotNull final PhpInstruction candidate) {
    final Ref<Boolean> isReachedRef = new Ref<>(false);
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
   * True only for a closure whose first use list, found by recursive search, has an entry with the
   * same name. In addition, either the accessed variable sits directly inside an array access
   * expression or PhpWorkaroundUtil reports that entry as a read reference.
   */
  public static boolean isReferencedInUseList(@NotNull Function function, @NotNull final Variable accessedVariable) {
    if (!function.isClosure()) {
      return false;
    }

    PhpUseList useList = (PhpUseList)PsiTreeUtil.findChildOfType(function, PhpUseList.class);
    if (useList == null) {
      return false;
    }

    Variable[] variables = PsiTreeUtil.getChildrenOfType(useList, Variable.class);
    if (ArrayUtil.isEmpty(variables)) {
      return false;
    }

    // A name that cannot be read cannot be matched, so it counts as not referenced.
    if (!accessedVariable.canReadName()) {
      return false;
    }
    final String accessedVariableName = accessedVariable.getName();
    return ContainerUtil.exists(variables,
                                variable ->
                                  PhpLangUtil.equalsVariableNames(variable.getName(), accessedVariableName) &&
                                  (accessedVariable.getParent() instanceof ArrayAccessExpression || PhpWorkaroundUtil.isReadReference(variable)));
  }

  /**
   * Uses only the first local resolve result; true when it is a parameter declared
   * pass-by-reference.
   */
  public static boolean isPassByRefParameter(@NotNull final Variable accessedVariable) {
    PsiElement resolvedElement = accessedVariable.resolveLocal().stream().findFirst().orElse(null);
    return resolvedElement instanceof Parameter && ((Parameter)resolvedElement).isPassByRef();
  }

  /**
   * Backward walk that includes the access itself. It becomes true once any same-named access is a
   * write-ref or read-ref, after which expansion stops. The returned Boolean is never null.
   */
  public static Boolean hasPredecessorWithRefAccess(@NotNull final PhpAccessVariableInstruction accessInstruction,
                                                    @NotNull final Variable variable) {
    final Ref<Boolean> isReferenced = new Ref<>(false);
    processPredecessors(accessInstruction, true, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(@NotNull PhpAccessVariableInstruction instruction) {
        if (PhpLangUtil.equalsVariableNames(variable.getName(), instruction.getVariableName())) {
          PhpAccessInstruction.Access access = instruction.getAccess();
          isReferenced.set(isReferenced.get() || access.isWriteRef() || access.isReadRef());
        }
        return !isReferenced.get();
      }
    });
    return isReferenced.get();
  }

  /**
   * True only for a Variable anchor with a readable name. In a function scope holder, a matching
   * closure use entry or a by-ref parameter answers at once; otherwise the flow is searched
   * backward for a reference access. Non-variable anchors give false.
   */
  public static boolean isReferenced(@NotNull PhpScopeHolder scopeHolder, @NotNull PhpAccessVariableInstruction accessInstruction) {
    PhpPsiElement anchor = accessInstruction.getAnchor();
    if (anchor instanceof Variable) {
      Variable accessedVariable = (Variable)anchor;
      if (!accessedVariable.canReadName()) {
        return false;
      }

      if (scopeHolder instanceof Function) {
        Function function = (Function)scopeHolder;
        if (isReferencedInUseList(function, accessedVariable) ||
            isPassByRefParameter(accessedVariable)) {
          return true;
        }
      }
      return hasPredecessorWithRefAccess(accessInstruction, accessedVariable);
    }
    return false;
  }

  /**
   * Namespace flows are processed before the file's own flow. Any exception ends the run and skips
   * the remaining flows. Cancellation is rethrown; other ControlFlowException instances are dropped
   * without logging.
   */
  public static void processFile(@NotNull PhpFile file, @NotNull PhpInstructionProcessor collector) {
    try {
      // The same collector runs over every flow, so any state it keeps accumulates across
      // namespaces and the file.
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
        // Unexpected failures are logged as warnings with the file name and swallowed, so callers
        // get no signal beyond the log.
        LOG.warn("Exception while building control flow for " + file.getName(), e);
      }
    }
  }

  /**
   * Keeps a predecessor only when its num is below the current instruction's, and drops the
   * non-empty loop-skip edge as the default does. Example: at instruction 10 with predecessors 4
   * and 15, only 4 is queued.
   */
  private static final AppendPredecessorsStrategy IGNORE_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY = (instruction, pool, initialNumber, predecessors) -> {
    final int num = instruction.num();
    final PhpSkippedLoopInstruction skipLoopPredecessor = ((PhpInstructionImpl)instruction).getSkipLoopPredecessor();

    int size = predecessors.size();
    for (int i = 0; i < size; i++) {
      PhpInstruction predecessor = predecessors.get(i);
      if (num > predecessor.num() && !alwaysNonEmpty(skipLoopPredecessor, predecessor)) {
        pool.add(predecessor);
      }
    }
  };

  /**
   * Compares against initialNumber, the walk's start, rather than against the current instruction.
   * Example: started at 10 and standing at 7 with predecessors 3, 9 and 12, it queues 3 and 9,
   * whereas the per-instruction strategy would queue only 3.
   */
  private static class MyIgnoreInitialBackEdgesAppendPredecessorsStrategy implements AppendPredecessorsStrategy {
    @Override
    public void appendPredecessors(@NotNull PhpInstruction instruction,
                                   @NotNull Collection<PhpInstruction> pool,
                                   int initialNumber,
                                   List<PhpInstruction> predecessors) {
      final PhpSkippedLoopInstruction skipLoopPredecessor = ((PhpInstructionImpl)instruction).getSkipLoopPredecessor();

      int size = predecessors.size();
      for (int i = 0; i < size; i++) {
        PhpInstruction predecessor = predecessors.get(i);
        if (initialNumber > predecessor.num() && !alwaysNonEmpty(skipLoopPredecessor, predecessor)) {
          pool.add(predecessor);
        }
      }
    }

    /**
     * Hook for the loop-skip filter; a subclass may override it to keep every edge.
     */
    protected boolean alwaysNonEmpty(PhpSkippedLoopInstruction skippedLoopInstruction, PhpInstruction predecessor) {
      return PhpControlFlowUtil.alwaysNonEmpty(skippedLoopInstruction, predecessor);
    }
  }

  private static final AppendPredecessorsStrategy IGNORE_INITIAL_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY = new MyIgnoreInitialBackEdgesAppendPredecessorsStrategy();
  /**
   * Never drops the loop-skip edge, so alwaysNonEmptyArray can use it without recursing into
   * itself.
   */
  private static final AppendPredecessorsStrategy IGNORE_INITIAL_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY_WITHOUT_CHECKS = new MyIgnoreInitialBackEdgesAppendPredecessorsStrategy() {
    @Override
    protected boolean alwaysNonEmpty(PhpSkippedLoopInstruction skippedLoopInstruction, PhpInstruction predecessor) {
      return false;
    }
  };

  /**
   * Wraps a processor for processPreviousVariableAccesses and narrows access instructions to one
   * variable name.
   */
  private static class MyVariableInstructionProcessor extends PhpInstructionProcessor {
    private final PhpInstructionProcessor myProcessor;
    private final CharSequence myVariableName;

    MyVariableInstructionProcessor(@NotNull final CharSequence variableName, PhpInstructionProcessor processor) {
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

    /**
     * Other instructions are dispatched through the wrapped processor's own handlers via process.
     */
    @Override
    public boolean processInstruction(PhpInstruction instruction) {
      return instruction.process(myProcessor);
    }
  }

  /**
   * After each instruction is processed normally, runs this same processor over every closure
   * listed after it, in array order, so nested closures are reached too. A false from the
   * instruction or from any closure instruction is returned at once and skips the remaining
   * closures.
   */
  @ApiStatus.Experimental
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
   * Also processes the flows of declared functions and of each own method of declared classes,
   * nested through this same processor up to a depth limit. A nested flow's result is ignored, so
   * a stop inside it does not stop the outer pass.
   */
  public static class PhpRecursiveInstructionProcessor extends PhpInstructionProcessor {
    private static final int DEPTH_LIMIT = 100;

    /**
     * Current nesting depth, raised and lowered around each nested flow.
     */
    private int myDepth = 0;

    @Override
    public boolean processFunctionDeclarationInstruction(PhpFunctionDeclarationInstruction instruction) {
      processFlow(instruction.getFunctionDeclaration());
      return super.processFunctionDeclarationInstruction(instruction);
    }

    @Override
    public boolean processClassDeclarationInstruction(PhpClassDeclarationInstruction instruction) {
      for (final Method method : instruction.getClassDeclaration().getOwnMethods()) {
        processFlow(method);
      }
      return super.processClassDeclarationInstruction(instruction);
    }

    /**
     * Enters a flow while the depth before the increment is at most the limit. With the default of
     * 100, depths 0 to 100 run, which is 101 levels, and the next level is skipped. The decrement
     * runs either way, keeping the counter balanced.
     */
    private void processFlow(@NotNull PhpScopeHolder scopeHolder) {
      if (myDepth++ <= getLimit()) {
        PhpControlFlowUtil.processFlow(scopeHolder.getControlFlow(), this);
      }
      myDepth--;
    }

    /**
     * Overridable cap on nesting depth.
     */
    protected int getLimit() {
      return DEPTH_LIMIT;
    }
  }
}
