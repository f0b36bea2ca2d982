/*
 * Walks and queries the control-flow graph built for PHP scope holders. The successor and
 * predecessor walks are breadth-first worklist loops. A BitSet keyed by instruction number ensures
 * each instruction is processed at most once. A processor returning false stops expansion from
 * that instruction only. Predecessor walks take a strategy that decides which incoming edges to
 * follow, and the lookup and variable helpers build their queries on these walks or on a linear
 * scan of the flow's instruction array.
 */
package com.jetbrains.php.codeInsight.controlFlow;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class PhpControlFlowUtil {

  private PhpControlFlowUtil() {
  }

  /**
   * With visitSelf false the start instruction is not processed up front; its successors seed the
   * pool instead, so it is processed only if a loop leads back to it. Returning false from the
   * processor prunes the walk below that instruction, while other pool entries still continue.
   */
  public static void processSuccessors(@NotNull PhpInstruction instruction,
                                       boolean visitSelf,
                                       @NotNull PhpInstructionProcessor processor) {
    // Indexed by num(), so instruction numbers must be distinct within one flow for the visited
    // check to be correct.
    final BitSet visited = new BitSet();
    final Deque<PhpInstruction> processorPool = new ArrayDeque<>();
    if (visitSelf) {
      processorPool.add(instruction);
    }
    else {
      instruction.appendSuccessors(processorPool);
    }
    int c = 0;
    while (processorPool.size() > 0) {
      final PhpInstruction curInstruction = processorPool.getFirst();
      if (!visited.get(curInstruction.num())) {
        visited.set(curInstruction.num());
        // The result of process decides whether this instruction's successors are queued;
        // already-visited entries are still popped but skipped.
        if (curInstruction.process(processor)) {
          curInstruction.appendSuccessors(processorPool);
        }
      }
      processorPool.removeFirst();
      // Lets the IDE abort a long walk by throwing a cancellation exception between iterations.
      ProgressManager.checkCanceled();
      // c counts every pop, including duplicates of visited instructions, so the cap limits total
      // work rather than distinct instructions. Because the old value is compared, the exception
      // fires on the 20002nd pop.
      if (c++ > 20000) {
        throw new ControlFlowException("Control flow (Successors) is too big. "
                                       + "Initial instruction=" + instruction
                                       + " Last instruction=" + curInstruction);
      }
    }
  }

  public static void processPredecessors(@NotNull PhpInstruction instruction,
                                         boolean visitSelf,
                                         @NotNull PhpInstructionProcessor processor) {
    processPredecessors(instruction, visitSelf, ALL_APPEND_PREDECESSOR_STRATEGY, processor);
  }

  public static void processPredecessorsIgnoreBackEdges(@NotNull PhpInstruction instruction,
                                                        boolean visitSelf,
                                                        @NotNull PhpInstructionProcessor processor) {
    processPredecessors(instruction, visitSelf, IGNORE_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY, processor);
  }

  public static void processPredecessorsIgnoreInitialBackEdges(@NotNull PhpInstruction instruction,
                                                               boolean visitSelf,
                                                               @NotNull PhpInstructionProcessor processor) {
    // only predecessors numbered below the initial instruction are followed
    processPredecessors(instruction, visitSelf, IGNORE_INITIAL_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY, processor);
  }

  /**
   * Same worklist loop as processSuccessors, but edges are chosen by the strategy. The start's
   * number is passed to the strategy so it can compare predecessors against the starting point.
   */
  public static void processPredecessors(@NotNull PhpInstruction instruction,
                                         boolean visitSelf,
                                         @NotNull AppendPredecessorsStrategy appendPredecessorsStrategy,
                                         @NotNull PhpInstructionProcessor processor) {
    final int initialNumber = instruction.num();
    // The constructor argument is only an initial size; the set grows when higher numbers are
    // marked.
    final BitSet visited = new BitSet(initialNumber);

    final Deque<PhpInstruction> processorPool = new ArrayDeque<>(50);
    if (visitSelf) {
      processorPool.add(instruction);
    }
    else {
      // Without visitSelf, the start's own predecessors seed the pool through the same strategy
      // used during the walk.
      appendPredecessorsStrategy.appendPredecessors(instruction, processorPool, initialNumber);
    }
    int c = 0;
    while (processorPool.size() > 0) {
      final PhpInstruction curInstruction = processorPool.getFirst();
      if (!visited.get(curInstruction.num())) {
        visited.set(curInstruction.num());
        if (curInstruction.process(processor)) {
          appendPredecessorsStrategy.appendPredecessors(curInstruction, processorPool, initialNumber);
        }
      }
      processorPool.removeFirst();
      ProgressManager.checkCanceled();
      if (c++ > 20000) {
        throw new ControlFlowException("Control flow (Predecessors) is too big. "
                                       + "Initial instruction=" + instruction
                                       + " Last instruction=" + curInstruction);
      }
    }
  }

  /**
   * Runs instructions in array order, not graph order, and returns the index of the first one
   * whose processing returned false. If none return false, it returns the array length. With five
   * instructions where the third returns false, the result is 2.
   */
  public static int processFlow(@NotNull PhpControlFlow controlFlow, @NotNull PhpInstructionProcessor processor) {
    final PhpInstruction[] instructions = controlFlow.getInstructions();
    int i = 0;
    while (i < instructions.length) {
      final boolean proceed = instructions[i].process(processor);
      if (!proceed) {
        break;
      }
      i++;
    }
    return i;
  }

  @Nullable
  public static <T extends PhpAccessInstruction> T getAccessInstruction(@NotNull PhpPsiElement anchor, @NotNull final Class<T> instructionClass) {
    // The scope holder may be null; the next method turns that into a null result.
    final PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(anchor);
    return getAccessInstructionInScopeHolder(scopeHolder, anchor, instructionClass);
  }

  @Nullable
  public static <T extends PhpAccessInstruction> T getAccessInstructionInScopeHolder(@Nullable PhpScopeHolder scopeHolder,
                                                            @NotNull PhpPsiElement anchor,
                                                            @NotNull final Class<T> instructionClass) {
    if (scopeHolder == null) {
      return null;
    }
    final PhpControlFlow flow = scopeHolder.getControlFlow();
    // The flow maps the anchor to its instruction of the requested class, or yields null if none
    // exists.
    return flow.getInstruction(anchor, instructionClass);
  }

  /**
   * Linear scan of the enclosing scope's instructions, matching the reference by identity rather
   * than by equality.
   */
  @Nullable
  public static PhpCallInstruction getCallInstruction(@NotNull final FunctionReference functionReference) {
    final PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(functionReference);
    if (scopeHolder == null) {
      return null;
    }
    for (final PhpInstruction instruction : scopeHolder.getControlFlow().getInstructions()) {
      if (instruction instanceof PhpCallInstruction && functionReference == ((PhpCallInstruction)instruction).getFunctionReference()) {
        return (PhpCallInstruction)instruction;
      }
    }

    return null;
  }

  @Nullable
  public static PhpStatementInstruction getStatementInstruction(@NotNull PhpControlFlow controlFlow,
                                                                @NotNull final Statement statement) {
    final PhpInstruction[] instructions = controlFlow.getInstructions();
    // The processor returns false only at the statement instruction holding this exact statement
    // object, so i becomes that instruction's index.
    int i = PhpControlFlowUtil.processFlow(controlFlow, new PhpInstructionProcessor() {
      @Override
      public boolean processStatementInstruction(PhpStatementInstruction instruction) {
        return instruction.getStatement() != statement;
      }
    });
    // The full length means the statement was not found; an index of 0 is also reported as null.
    if (i == 0 || i == instructions.length) {
      return null;
    }
    return (PhpStatementInstruction)instructions[i];
  }

  /**
   * Walks every predecessor, including loop back edges. The wrapper forwards only accesses whose
   * name matches the point's variable; all other instructions let the walk continue.
   */
  public static void processPreviousVariableAccesses(@NotNull PhpAccessVariableInstruction point,
                                                     boolean processSelf,
                                                     @NotNull PhpInstructionProcessor processor) {
    processPredecessors(point, processSelf, new MyVariableInstructionProcessor(point.getVariableName(), processor));
  }

  /**
   * The walk starts after point. With successorsOnly true, a match returns false, so each path
   * stops at its first access and only the nearest accesses are collected. With false, every
   * reachable access to the name is collected.
   */
  @NotNull
  @SuppressWarnings("WeakerAccess")
  public static PhpAccessVariableInstruction[] getFollowingVariableAccessInstructions(@NotNull PhpInstruction point,
                                                                                      @NotNull final CharSequence variableName,
                                                                                      final boolean successorsOnly) {
    final List<PhpAccessVariableInstruction> followingAccesses = new ArrayList<>();
    processSuccessors(point, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        // Names are compared with the language's variable-name rule rather than with plain string
        // equality.
        if (PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName())) {
          followingAccesses.add(instruction);
          return  !successorsOnly;
        }
        return true;
      }
    });

    // The shared empty constant is returned instead of allocating a new array.
    if (followingAccesses.size() == 0) {
      return PhpAccessVariableInstruction.EMPTY_ARRAY;
    }

    return followingAccesses.toArray(PhpAccessVariableInstruction.EMPTY_ARRAY);
  }

  /**
   * Reports whether candidate can reach instruction, following all back edges. The start is not
   * processed itself, so instruction counts as its own predecessor only through a loop.
   */
  public static boolean isPredecessor(@NotNull PhpInstruction instruction, @NotNull final PhpInstruction candidate) {
    final Ref<Boolean> isReachedRef = new Ref<>(false);

    processPredecessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processInstruction(PhpInstruction curInstruction) {
        if (curInstruction == candidate) {
          isReachedRef.set(true);
        }
        // After a hit, every later instruction also returns false, so nothing more is expanded and
        // the remaining pool simply drains.
        return !isReachedRef.get();
      }
    });

    return isReachedRef.get();
  }

  @SuppressWarnings("unused")
  public static boolean isReferenced(@NotNull PhpScopeHolder scopeHolder, @NotNull PhpAccessVariableInstruction accessInstruction) {
    final PhpPsiElement anchor = accessInstruction.getAnchor();

    if (anchor instanceof Variable) {
      final Variable accessedVariable = (Variable) anchor;
      // Without a readable name there is nothing to compare, so the answer is false.
      if (!accessedVariable.canReadName()) return false;
      final String accessedVariableName = accessedVariable.getName();

      if (scopeHolder instanceof Function) {
        final Function function = (Function)scopeHolder;
        if (function.isClosure()) {
          final PhpUseList useList = PsiTreeUtil.findChildOfType(function, PhpUseList.class);
          if (useList != null) {
            final Variable[] variables = PsiTreeUtil.getChildrenOfType(useList, Variable.class);
            if (variables != null) {
              for (final Variable variable : variables) {
                if (PhpLangUtil.equalsVariableNames(variable.getName(), accessedVariableName) && PhpWorkaroundUtil.isReadReference(variable)) {
                  return true;
                }
              }
            }
          }
        }

        // Only the first local resolution is considered; an empty result gives null, which falls
        // through to the flow walk.
        final PsiElement resolvedElement = accessedVariable.resolveLocal().stream()
                                                                          .findFirst()
                                                                          .orElse(null);
        if (resolvedElement instanceof Parameter) {
          return ((Parameter) resolvedElement).isPassByRef();
        }
      }

      final Ref<Boolean> isReferenced = new Ref<>(false);

      // processSelf is true, so the access itself counts if it is a write-ref. The walk stops at
      // the first such access found.
      processPredecessors(accessInstruction, true, new PhpInstructionProcessor() {
        @Override
        public boolean processAccessVariableInstruction(@NotNull PhpAccessVariableInstruction instruction) {
          if (PhpLangUtil.equalsVariableNames(accessedVariableName, instruction.getVariableName()) && instruction.getAccess().isWriteRef()) {
            isReferenced.set(true);
            return false;
          }
          return true;
        }
      });

      return isReferenced.get();
    }

    return false;
  }

  /**
   * Chooses which predecessors of an instruction enter the pool. initialNumber is the number of
   * the instruction the walk started from.
   */
  @FunctionalInterface
  private interface AppendPredecessorsStrategy {
    void appendPredecessors(@NotNull PhpInstruction instruction, @NotNull Collection<PhpInstruction> pool, int initialNumber);
  }

  /**
   * Follows every predecessor, including edges coming back from loops. The visited set alone keeps
   * the walk finite.
   */
  private static final AppendPredecessorsStrategy ALL_APPEND_PREDECESSOR_STRATEGY =
    (instruction, pool, initialNumber) -> {
      // The cast expects getPredecessors to return a List so the loop can index it directly.
      final List<PhpInstruction> predecessors = (List<PhpInstruction>)instruction.getPredecessors();
      for (int i = 0, size = predecessors.size(); i < size; i++) {
        final PhpInstruction predecessor = predecessors.get(i);
        pool.add(predecessor);
      }
    };
  /**
   * Compares each predecessor with the current instruction. At instruction 10 with predecessors 7
   * and 15, only 7 is queued, so higher-numbered sources are dropped at every step.
   */
  private static final AppendPredecessorsStrategy IGNORE_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY = (instruction, pool, initialNumber) -> {
    List<PhpInstruction> predecessors = (List<PhpInstruction>)instruction.getPredecessors();
    int num = instruction.num();
    for (int i = 0, size = predecessors.size(); i < size; i++) {
      final PhpInstruction predecessor = predecessors.get(i);
      if (num > predecessor.num()) {
        pool.add(predecessor);
      }
    }
  };
  /**
   * Compares with the start's number instead of the current one. Starting at 10 and standing at 5
   * with predecessors 3, 8 and 12, both 3 and 8 are queued even though 8 is above 5, while 12 is
   * dropped.
   */
  private static final AppendPredecessorsStrategy IGNORE_INITIAL_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY = (instruction, pool, initialNumber) -> {
    final List<PhpInstruction> predecessors = (List<PhpInstruction>)instruction.getPredecessors();
    for (int i = 0, size = predecessors.size(); i < size; i++) {
      final PhpInstruction predecessor = predecessors.get(i);
      if (initialNumber > predecessor.num()) {
        pool.add(predecessor);
      }
    }
  };

  /**
   * Adapter that forwards to myProcessor only those access instructions whose name matches
   * myVariableName.
   */
  private static class MyVariableInstructionProcessor extends PhpInstructionProcessor {

    private final PhpInstructionProcessor myProcessor;
    private final CharSequence myVariableName;

    public MyVariableInstructionProcessor(@NotNull CharSequence variableName, PhpInstructionProcessor processor) {
      myVariableName = variableName;
      myProcessor = processor;
    }

    @Override
    public boolean processAccessVariableInstruction(PhpAccessVariableInstruction variableAccessInstruction) {
      // A non-matching access returns true, so the walk keeps expanding through it. A matching one
      // lets the wrapped processor decide whether to go on.
      if (PhpLangUtil.equalsVariableNames(myVariableName, variableAccessInstruction.getVariableName())) {
        return myProcessor.processAccessVariableInstruction(variableAccessInstruction);
      }
      return true;
    }
  }
}
