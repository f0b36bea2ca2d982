/*
 * Answers reachability and lookup questions over the control-flow instruction graph of a PHP scope
 * holder. The core is a pair of worklist walks, one forward over successors and one backward over
 * predecessors. Each walk hands every instruction to a PhpInstructionProcessor, and the
 * processor's boolean result decides whether that instruction's neighbours are queued. The
 * backward walk takes a pluggable strategy that can drop edges leading to higher-numbered
 * instructions. The public queries (statements that follow, earlier or later accesses of a
 * variable, postdomination, whether a variable is referenced) are built by passing small anonymous
 * processors to these walks or to a plain scan of the instruction array.
 */
package com.jetbrains.php.codeInsight.controlFlow;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessConstantInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;

import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpControlFlowUtil {
  private PhpControlFlowUtil() {
  }

  /**
   * Walks forward breadth-first: instructions are taken from the head of the deque and their
   * successors are appended at the tail. The visited set is keyed by num(), so cycles end and each
   * number is processed at most once. With visitSelf false the start is not processed up front,
   * but a loop can still lead back to it and it is then processed like any other node.
   */
  public static void processSuccessors(final @NotNull PhpInstruction instruction, boolean visitSelf, final @NotNull PhpInstructionProcessor processor) {
    final TIntHashSet visited = new TIntHashSet();
    final Deque<PhpInstruction> processorPool = new LinkedList<>();

    if (visitSelf) {
      processorPool.add(instruction);
    } else {
      instruction.appendSuccessors(processorPool);
    }

    while (processorPool.size() > 0) {
      PhpInstruction curInstruction = processorPool.getFirst();

      if (!visited.contains(curInstruction.num())) {
        visited.add(curInstruction.num());

        // Returning false from the processor prunes only this branch; instructions already queued
        // are still visited.
        if (curInstruction.process(processor)) {
          curInstruction.appendSuccessors(processorPool);
        }
      }

      // The head is removed only after its successors have been appended at the tail, so
      // removeFirst drops exactly the instruction that was just handled.
      processorPool.removeFirst();
    }
  }

  public static void processPredecessors(final @NotNull PhpInstruction instruction, boolean visitSelf, final @NotNull PhpInstructionProcessor processor) {
    processPredecessors(instruction, visitSelf, ALL_APPEND_PREDECESSOR_STRATEGY, processor);
  }

  public static void processPredecessorsIgnoreBackEdges(final @NotNull PhpInstruction instruction, boolean visitSelf, final @NotNull PhpInstructionProcessor processor) {
    processPredecessors(instruction, visitSelf, IGNORE_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY, processor);
  }

  public static void processPredecessorsIgnoreInitialBackEdges(final @NotNull PhpInstruction instruction, boolean visitSelf, final @NotNull PhpInstructionProcessor processor) {
    processPredecessors(instruction, visitSelf, IGNORE_INITIAL_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY, processor);
  }

  /**
   * Same worklist scheme as processSuccessors, except the strategy chooses which predecessors are
   * queued. initialNumber stays fixed at the start instruction's num() for the whole walk, so
   * strategies can compare against the starting point rather than against the current node.
   */
  public static void processPredecessors(final @NotNull PhpInstruction instruction, boolean visitSelf, final @NotNull AppendPredecessorsStrategy appendPredecessorsStrategy, final @NotNull PhpInstructionProcessor processor) {
    final int initialNumber = instruction.num();
    final TIntHashSet visited = new TIntHashSet();
    final Deque<PhpInstruction> processorPool = new LinkedList<>();

    if (visitSelf) {
      processorPool.add(instruction);
    } else {
      appendPredecessorsStrategy.appendPredecessors(instruction, processorPool, initialNumber);
    }

    while (processorPool.size() > 0) {
      PhpInstruction curInstruction = processorPool.getFirst();

      if (!visited.contains(curInstruction.num())) {
        visited.add(curInstruction.num());

        if (curInstruction.process(processor)) {
          appendPredecessorsStrategy.appendPredecessors(curInstruction, processorPool, initialNumber);
        }
      }

      processorPool.removeFirst();
    }
  }

  /**
   * Scans instructions in array order, not graph order. It returns the index of the first
   * instruction whose processing returned false, or instructions.length if none did, so a caller
   * can tell "stopped here" from "ran to the end".
   */
  public static int processFlow(final @NotNull PhpControlFlow controlFlow, final @NotNull PhpInstructionProcessor processor) {
    final PhpInstruction[] instructions = controlFlow.getInstructions();
    int i;
    for (i = 0; i < instructions.length; i++) {
      if (!instructions[i].process(processor)) {
        break;
      }
    }
    return i;
  }

  public static @Nullable PhpAccessVariableInstruction getAccessVariableInstruction(final @NotNull PhpControlFlow controlFlow, final @NotNull Variable variable) {
    final PhpInstruction[] instructions = controlFlow.getInstructions();
    // The override stops the scan on the instruction whose anchor is this exact Variable object;
    // the comparison is by identity, not by name.
    int i = processFlow(controlFlow, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (instruction.getAnchor() == variable) {
          return false;
        }
        return true;
      }
    });

    // The result is null when the scan ran to the end, and also when it stopped at index 0.
    // Otherwise the cast relies on the stopping instruction being the one the override rejected.
    return i == 0 || i == instructions.length ? null : (PhpAccessVariableInstruction) instructions[i];
  }

  /**
   * Finds the scope holder from the PSI tree and returns the first access instruction anchored on
   * this exact Variable object, or null.
   */
  public static @Nullable PhpAccessVariableInstruction getAccessVariableInstruction(final @NotNull Variable variable) {
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(variable);

    for (PhpInstruction instruction : scopeHolder.getControlFlow().getInstructions()) {
      if (instruction instanceof PhpAccessVariableInstruction && variable == ((PhpAccessVariableInstruction) instruction).getAnchor()) {
        return (PhpAccessVariableInstruction) instruction;
      }
    }

    return null;
  }

  public static @Nullable
  PhpAccessConstantInstruction getAccessConstantInstruction(final @NotNull ConstantReference constantReference) {
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(constantReference);

    for (PhpInstruction instruction : scopeHolder.getControlFlow().getInstructions()) {
      if (instruction instanceof PhpAccessConstantInstruction && constantReference == ((PhpAccessConstantInstruction) instruction).getAnchor()) {
        return (PhpAccessConstantInstruction) instruction;
      }
    }

    return null;
  }

  /**
   * Matches on the identity of the FunctionReference held by the call instruction, in instruction
   * order.
   */
  public static @Nullable PhpCallInstruction getCallInstruction(final @NotNull FunctionReference functionReference) {
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(functionReference);

    for (PhpInstruction instruction : scopeHolder.getControlFlow().getInstructions()) {
      if (instruction instanceof PhpCallInstruction && functionReference == ((PhpCallInstruction) instruction).getFunctionReference()) {
        return (PhpCallInstruction) instruction;
      }
    }

    return null;
  }

  public static @Nullable PhpStatementInstruction getStatementInstruction(final @NotNull PhpControlFlow controlFlow, final @NotNull Statement statement) {
    final PhpInstruction[] instructions = controlFlow.getInstructions();
    int i = processFlow(controlFlow, new PhpInstructionProcessor() {
      @Override
      public boolean processStatementInstruction(PhpStatementInstruction instruction) {
        if (instruction.getStatement() == statement) {
          return false;
        }
        return true;
      }
    });

    return i == 0 || i == instructions.length ? null : (PhpStatementInstruction) instructions[i];
  }

  /**
   * Returning false on each statement stops the forward walk at the nearest statement on every
   * path. The result is therefore the first statements reachable from point. The visited set keeps
   * each one from being added twice when paths merge.
   */
  public static @NotNull PhpStatementInstruction[] getFollowingStatementInstructions(final @NotNull PhpInstruction point) {
    final ArrayList<PhpStatementInstruction> followingStatementInstructions = new ArrayList<>();

    processSuccessors(point, false, new PhpInstructionProcessor() {
      public boolean processStatementInstruction(PhpStatementInstruction instruction) {
        followingStatementInstructions.add(instruction);
        return false;
      }
    });

    return followingStatementInstructions.size() == 0 ? PhpStatementInstruction.EMPTY_ARRAY : followingStatementInstructions.toArray(new PhpStatementInstruction[followingStatementInstructions.size()]);
  }

  /**
   * The wrapper passes on only accesses whose name matches variableName, and the wrapped
   * processor's answer decides whether the walk goes back past them. Accesses to other names let
   * the walk continue.
   */
  public static void processPreviousVariableAccesses(final @NotNull PhpInstruction point, final @NotNull String variableName, boolean processSelf, final @NotNull PhpInstructionProcessor processor) {
    processPredecessors(
      point,
      processSelf,
      new MyVariableInstructionProcessor(variableName, processor)
    );
  }

  public static void processPreviousVariableAccesses(final @NotNull PhpAccessVariableInstruction point, boolean processSelf, final @NotNull PhpInstructionProcessor processor) {
    processPreviousVariableAccesses(point, point.getVariableName(), processSelf, processor);
  }

  public static void processFollowingVariableAccesses(final @NotNull PhpInstruction point, final @NotNull String variableName, boolean processSelf, final @NotNull PhpInstructionProcessor processor) {
    processSuccessors(
      point,
      processSelf,
      new MyVariableInstructionProcessor(variableName, processor)
    );
  }

  /**
   * With successorsOnly true, the walk stops at the first matching access on each path. For
   * example, if $a is written at 4 and read at 6 after it, only 4 is collected. With
   * successorsOnly false, both 4 and 6 are collected.
   */
  public static PhpAccessVariableInstruction[] getFollowingVariableAccessInstructions(final @NotNull PhpInstruction point, final @NotNull String variableName, final boolean successorsOnly) {
    final List<PhpAccessVariableInstruction> followingAccesses = new ArrayList<>();

    processSuccessors(point, false, new PhpInstructionProcessor() {
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        // Doc-definition accesses are passed over without collecting them, and the walk continues
        // through them.
        if (instruction.getAccess().isDocDef()) {
          return true;
        }
        if (PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName())) {
          followingAccesses.add(instruction);
          return !successorsOnly;
        }
        return true;
      }
    });

    if (followingAccesses.size() == 0) {
      return PhpAccessVariableInstruction.EMPTY_ARRAY;
    }

    return followingAccesses.toArray(new PhpAccessVariableInstruction[followingAccesses.size()]);
  }

  /**
   * Backward counterpart of getFollowingVariableAccessInstructions, walking every predecessor
   * edge. It has no doc-definition check, so such accesses are collected when their name matches.
   */
  public static PhpAccessVariableInstruction[] getPreviousVariableAccessInstructions(final @NotNull PhpInstruction point, final @NotNull String variableName, final boolean predecessorsOnly) {
    final List<PhpAccessVariableInstruction> previousAccesses = new ArrayList<>();

    processPredecessors(point, false, new PhpInstructionProcessor() {
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName())) {
          previousAccesses.add(instruction);
          return !predecessorsOnly;
        }
        return true;
      }
    });

    if (previousAccesses.size() == 0) {
      return PhpAccessVariableInstruction.EMPTY_ARRAY;
    }

    return previousAccesses.toArray(new PhpAccessVariableInstruction[previousAccesses.size()]);
  }

  /**
   * Returns true when no path from n reaches an exit point without passing through m.
   */
  public static boolean isPostdominates(final @NotNull PhpInstruction n, final @NotNull PhpInstruction m) {
    // An instruction trivially postdominates itself, so no walk is needed.
    if (m == n) {
      return true;
    }

    final Ref<Boolean> isExitPointReached = new Ref<>(Boolean.FALSE);

    // Paths are cut as soon as they reach m. Any exit point reached without passing through m sets
    // the flag, and the walk never goes beyond an exit point.
    processSuccessors(n, false, new PhpInstructionProcessor() {
      @Override
      public boolean processInstruction(final PhpInstruction successor) {
        return successor != m;
      }

      @Override
      public boolean processExitPointInstruction(PhpExitPointInstruction exitPointInstruction) {
        if (exitPointInstruction != m) {
          isExitPointReached.set(true);
        }
        return false;
      }
    });

    return !isExitPointReached.get();
  }

  /**
   * Walks predecessors of instruction, not including the instruction itself unless a loop leads
   * back to it. Once candidate is found, every remaining instruction returns false, so the queue
   * drains without being expanded further.
   */
  public static boolean isPredecessor(final @NotNull PhpInstruction instruction, final @NotNull PhpInstruction candidate) {
    final Ref<Boolean> isReachedRef = new Ref<>(Boolean.FALSE);
    processPredecessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processInstruction(final PhpInstruction curInstruction) {
        if (curInstruction == candidate) {
          isReachedRef.set(true);
        }
        return !isReachedRef.get();
      }
    });

    return isReachedRef.get();
  }

  /**
   * Decides whether a variable access may be going through a PHP reference. Only Variable anchors
   * with a readable name qualify; anything else gives false.
   */
  public static boolean isReferenced(final @NotNull PhpScopeHolder scopeHolder, final @NotNull PhpAccessVariableInstruction accessInstruction) {
    PhpPsiElement anchor = accessInstruction.getAnchor();

    if (anchor instanceof Variable) {
      Variable accessedVariable = (Variable) anchor;
      if(!accessedVariable.canReadName()) {
        return false;
      }

      final String accessedVariableName = accessedVariable.getName();
      // For a closure, a same-named variable in its use list that PhpWorkaroundUtil reports as a
      // read reference counts as referenced. This check runs before the parameter check.
      if (scopeHolder instanceof Function) {
        Function function = (Function) scopeHolder;
        if(function.isClosure()) {
          PhpUseList useList = PsiTreeUtil.findChildOfType(function, PhpUseList.class);

          if(useList != null) {
            for(Variable variable: PsiTreeUtil.getChildrenOfType(useList, Variable.class)) {
              if(PhpLangUtil.equalsVariableNames(variable.getName(), accessedVariableName) && PhpWorkaroundUtil.isReadReference(variable)) {
                return true;
              }
            }
          }
        }
      }


      // A variable that resolves to a parameter is decided by pass-by-reference alone; the flow
      // walk is then skipped.
      PsiElement resolvedElement = accessedVariable.resolve();
      if (resolvedElement instanceof Parameter) {
        return ((Parameter) resolvedElement).isPassByRef();
      }

      final Ref<Boolean> isReferenced = new Ref<>(Boolean.FALSE);

      // Walks backward including the access itself and stops at the first same-named access that
      // is a write by reference. Earlier paths behind that write are not explored.
      processPredecessors(accessInstruction, true, new PhpInstructionProcessor() {
        @Override
        public boolean processAccessVariableInstruction(final @NotNull PhpAccessVariableInstruction instruction) {
          if (PhpLangUtil.equalsVariableNames(accessedVariableName, instruction.getVariableName())) {
            if (instruction.getAccess().isWriteRef()) {
              isReferenced.set(true);
              return false;
            }
          }
          return true;
        }
      });

      return isReferenced.get();
    }

    return false;
  }


  /**
   * Delegates each instruction to the wrapped processor, but returns false on reaching myLimit,
   * which stops the walk from expanding past that instruction.
   */
  private static class MyLimitInstructionProcessor extends PhpInstructionProcessor {
    private final PhpInstruction myLimit;
    private final PhpInstructionProcessor myProcessor;

    private MyLimitInstructionProcessor(@NotNull PhpInstruction limit, @NotNull PhpInstructionProcessor processor) {
      myLimit = limit;
      myProcessor = processor;
    }

    public boolean processInstruction(PhpInstruction instruction) {
      if (myLimit == instruction) {
        return false;
      }

      // Calls process on the instruction with the inner processor, so the wrapped processor's
      // specific callback gets the instruction and its result is returned.
      return instruction.process(myProcessor);
    }
  }

  /**
   * Filters accesses by name: only matching names reach the wrapped processor, and its result is
   * returned so it can stop the walk on that branch.
   */
  private static class MyVariableInstructionProcessor extends PhpInstructionProcessor {
    private final PhpInstructionProcessor myProcessor;
    private final String myVariableName;

    public MyVariableInstructionProcessor(@NotNull String variableName, PhpInstructionProcessor processor) {
      myVariableName = variableName;
      myProcessor = processor;
    }

    public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
      if (PhpLangUtil.equalsVariableNames(myVariableName, instruction.getVariableName())) {
        return myProcessor.processAccessVariableInstruction(instruction);
      }
      return true;
    }
  }

  /**
   * Chooses which predecessors of an instruction a backward walk queues. initialNumber is num() of
   * the instruction the walk started from.
   */
  private interface AppendPredecessorsStrategy {
    void appendPredecessors(@NotNull PhpInstruction instruction, @NotNull Collection<PhpInstruction> pool, int initialNumber);
  }

  /**
   * Queues every predecessor, including those reached along loop back edges.
   */
  private static AppendPredecessorsStrategy ALL_APPEND_PREDECESSOR_STRATEGY = new AppendPredecessorsStrategy() {
    @Override
    public void appendPredecessors(@NotNull PhpInstruction instruction, @NotNull Collection<PhpInstruction> pool, int initialNumber) {
      pool.addAll(instruction.getPredecessors());
    }
  };

  /**
   * Keeps a predecessor only if its number is lower than the current instruction's. For example,
   * with a loop condition at 5 and a body ending at 9 that jumps back to 5, walking from 5 drops
   * 9.
   */
  private static AppendPredecessorsStrategy IGNORE_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY = new AppendPredecessorsStrategy() {
    @Override
    public void appendPredecessors(@NotNull PhpInstruction instruction, @NotNull Collection<PhpInstruction> pool, int initialNumber) {
      Collection<PhpInstruction> predecessors = instruction.getPredecessors();
      int num = instruction.num();

      for (PhpInstruction predecessor : predecessors) {
        if (num > predecessor.num()) {
          pool.add(predecessor);
        }
      }
    }
  };

  /**
   * Compares predecessors with the start instruction's number instead of the current one's. For
   * example, starting at 7 with current node 3 and a predecessor 5, the predecessor 5 is kept
   * because 5 is less than 7, even though the other strategy would drop it because 5 is greater
   * than 3.
   */
  private static AppendPredecessorsStrategy IGNORE_INITIAL_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY = new AppendPredecessorsStrategy() {
    @Override
    public void appendPredecessors(@NotNull PhpInstruction instruction, @NotNull Collection<PhpInstruction> pool, int initialNumber) {
      Collection<PhpInstruction> predecessors = instruction.getPredecessors();

      for (PhpInstruction predecessor : predecessors) {
        if (initialNumber > predecessor.num()) {
          pool.add(predecessor);
        }
      }
    }
  };
}
