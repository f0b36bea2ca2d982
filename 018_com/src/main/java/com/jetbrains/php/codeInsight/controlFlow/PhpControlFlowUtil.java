/*
 * Traverses and queries the control-flow graph of PHP code, made of PhpInstruction nodes.
 * Successor and predecessor walks run breadth-first from a start instruction through a deque. They
 * remember visited instruction numbers, so each instruction is processed at most once, and a
 * processor returning false stops expansion along that path only. Lookup helpers scan a flow's
 * instruction array for the instruction tied to a given PSI element, comparing by identity.
 * isPredecessor, isReferenced and the variable-access searches are built on these walks, with
 * processors that record results in captured lists or Ref holders.
 */
package com.jetbrains.php.codeInsight.controlFlow;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessConstantInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldInObjectContextInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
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
   * Breadth-first walk forward. With visitSelf false the start instruction is not processed up
   * front, but a loop leading back to it still gets it processed later, because it was never
   * marked visited.
   */
  public static void processSuccessors(final @NotNull PhpInstruction instruction, boolean visitSelf, final @NotNull PhpInstructionProcessor processor) {
    TIntHashSet visited = new TIntHashSet();
    final Deque<PhpInstruction> processorPool = new LinkedList<>();
    if (visitSelf) processorPool.add(instruction);
    else instruction.appendSuccessors(processorPool);

    while (processorPool.size() > 0) {
      PhpInstruction curInstruction = processorPool.getFirst();
      // An instruction can be queued several times through different paths; only the first dequeue
      // processes it.
      if (!visited.contains(curInstruction.num())) {
        visited.add(curInstruction.num());
        // A false result prunes this branch: its successors are not queued, but instructions
        // already queued are still processed.
        if (curInstruction.process(processor)) {
          curInstruction.appendSuccessors(processorPool);
        }
      }
      // The loop advances only by removing the head after expansion; this removes curInstruction
      // as long as new entries go to the tail.
      processorPool.removeFirst();
    }
  }

  /**
   * Backward counterpart of processSuccessors that follows every predecessor edge, so loop bodies
   * are walked in full.
   */
  public static void processPredecessors(final @NotNull PhpInstruction instruction, boolean visitSelf, final @NotNull PhpInstructionProcessor processor) {
    processPredecessors(instruction, visitSelf, ALL_APPEND_PREDECESSOR_STRATEGY, processor);
  }

  /**
   * Follows only edges from lower-numbered predecessors at every step, which skips loop back
   * edges.
   */
  public static void processPredecessorsIgnoreBackEdges(final @NotNull PhpInstruction instruction, boolean visitSelf, final @NotNull PhpInstructionProcessor processor) {
    processPredecessors(instruction, visitSelf, IGNORE_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY, processor);
  }

  /**
   * Follows only predecessors numbered below the starting instruction, so nothing at or after the
   * start in instruction order is reached.
   */
  public static void processPredecessorsIgnoreInitialBackEdges(final @NotNull PhpInstruction instruction, boolean visitSelf,
                                                               final @NotNull PhpInstructionProcessor processor) {
    processPredecessors(instruction, visitSelf, IGNORE_INITIAL_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY, processor);
  }

  /**
   * Same breadth-first loop as processSuccessors, with the strategy choosing which predecessors
   * get queued. initialNumber is taken once from the start and passed unchanged to every strategy
   * call, so a strategy can compare against the start rather than the current instruction.
   */
  public static void processPredecessors(final @NotNull PhpInstruction instruction, boolean visitSelf, final @NotNull AppendPredecessorsStrategy appendPredecessorsStrategy,
                                         final @NotNull PhpInstructionProcessor processor) {
    int initialNumber = instruction.num();
    TIntHashSet visited = new TIntHashSet();
    final Deque<PhpInstruction> processorPool = new LinkedList<>();
    if (visitSelf) processorPool.add(instruction);
    else appendPredecessorsStrategy.appendPredecessors(instruction, processorPool, initialNumber);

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
   * Processes instructions in order until the processor returns false; returns the index where it stopped.
   */
  public static int processFlow(final @NotNull PhpControlFlow controlFlow, final @NotNull PhpInstructionProcessor processor) {
    PhpInstruction[] instructions = controlFlow.getInstructions();
    // i is declared outside the loop so the stop index survives it; a full pass leaves it at
    // instructions.length.
    int i;
    for (i = 0; i < instructions.length; i++) {
      if (!instructions[i].process(processor)) {
        break;
      }
    }
    return i;
  }

  /**
   * Uses the stop index from processFlow as the result: the override returns false only on the
   * access whose anchor is this very Variable object.
   */
  public static @Nullable PhpAccessVariableInstruction getAccessVariableInstruction(final @NotNull PhpControlFlow controlFlow, final @NotNull Variable variable) {
    PhpInstruction[] instructions = controlFlow.getInstructions();
    int i = processFlow(controlFlow, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (instruction.getAnchor() == variable) return false;
        return true;
      }
    });
    // Null when processing ran off the end without a match, and also when it stopped at index 0;
    // otherwise the instruction at the stop index is taken to be the matching access and cast.
    return i == 0 || i == instructions.length ? null : (PhpAccessVariableInstruction) instructions[i];
  }

  /**
   * Finds the variable's scope holder itself and scans that holder's flow linearly, returning the
   * first access anchored to the same Variable instance; null when there is no scope holder or no
   * match.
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
   * Same linear scan as getAccessVariableInstruction(Variable), matching constant access
   * instructions by identity of their ConstantReference anchor.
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
   * Here the caller supplies the scope holder, unlike the neighbouring lookups that derive it from
   * the PSI element.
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
   * Matches on getFunctionReference() rather than an anchor; the first identical reference wins.
   */
  public static @Nullable PhpCallInstruction getCallInstruction(final @NotNull FunctionReference functionReference) {
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(functionReference);
    if (scopeHolder == null) return null;

    PhpInstruction[] instructions = scopeHolder.getControlFlow().getInstructions();
    for (PhpInstruction instruction : instructions) {
      if (instruction instanceof PhpCallInstruction && functionReference == ((PhpCallInstruction) instruction).getFunctionReference()) {
        return (PhpCallInstruction) instruction;
      }
    }
    return null;
  }

  /**
   * Same stop-index technique as the Variable overload, comparing statement instructions by
   * identity of their Statement.
   */
  public static @Nullable PhpStatementInstruction getStatementInstruction(final @NotNull PhpControlFlow controlFlow, final @NotNull Statement statement) {
    PhpInstruction[] instructions = controlFlow.getInstructions();
    int i = processFlow(controlFlow, new PhpInstructionProcessor() {
      @Override
      public boolean processStatementInstruction(PhpStatementInstruction instruction) {
        if (instruction.getStatement() == statement) return false;
        return true;
      }
    });
    return i == 0 || i == instructions.length ? null : (PhpStatementInstruction) instructions[i];
  }

  /**
   * Walks all predecessors of point but passes only accesses of variableName to processor, through
   * MyVariableInstructionProcessor. The processor's answer on a matching access decides whether
   * the walk continues behind that access.
   */
  public static void processPreviousVariableAccesses(final @NotNull PhpInstruction point, final @NotNull CharSequence variableName, boolean processSelf, final @NotNull PhpInstructionProcessor processor) {
    processPredecessors(point, processSelf, new MyVariableInstructionProcessor(variableName, processor));
  }

  /**
   * Convenience overload that uses the variable name of the access at point.
   */
  public static void processPreviousVariableAccesses(final @NotNull PhpAccessVariableInstruction point, boolean processSelf, final @NotNull PhpInstructionProcessor processor) {
    processPreviousVariableAccesses(point, point.getVariableName(), processSelf, processor);
  }

  /**
   * Forward search for accesses of variableName reachable from point, with point itself not
   * processed first. With successorsOnly true a matching access ends its path. So if a path holds
   * two writes to $a followed by a read, only the first write is collected. With successorsOnly
   * false every reachable access of the name is collected.
   */
  public static PhpAccessVariableInstruction[] getFollowingVariableAccessInstructions(final @NotNull PhpInstruction point, final @NotNull CharSequence variableName, final boolean successorsOnly) {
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
    // Returns the shared empty array instead of allocating one when nothing matched.
    if (followingAccesses.size() == 0) return PhpAccessVariableInstruction.EMPTY_ARRAY;
    return followingAccesses.toArray(new PhpAccessVariableInstruction[followingAccesses.size()]);
  }

  /**
   * True when candidate is reachable by walking backwards from instruction, following loops. The
   * start is not processed first, so instruction counts as its own predecessor only when a loop
   * leads back to it.
   */
  public static boolean isPredecessor(final @NotNull PhpInstruction instruction, final @NotNull PhpInstruction candidate) {
    final Ref<Boolean> isReachedRef = new Ref<>(false);
    processPredecessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processInstruction(PhpInstruction curInstruction) {
        if (curInstruction == candidate) {
          isReachedRef.set(true);
        }
        // After the candidate is found, this returns false for every instruction processed later,
        // so no more predecessors are queued and the remaining pool just drains.
        return !isReachedRef.get();
      }
    });
    return isReachedRef.get();
  }

  /**
   * Decides whether the accessed variable may hold a reference at this access. Checks run in order
   * and the first conclusive one wins: a by-reference import in a closure use list, then a
   * resolved parameter's pass-by-reference flag, then a backward search for a write-ref access of
   * the same name. A non-Variable anchor, or a name that cannot be read, gives false.
   */
  public static boolean isReferenced(final @NotNull PhpScopeHolder scopeHolder, final @NotNull PhpAccessVariableInstruction accessInstruction) {
    PhpPsiElement anchor = accessInstruction.getAnchor();
    if (anchor instanceof Variable) {
      final Variable accessedVariable = (Variable) anchor;
      if (!accessedVariable.canReadName()) return false;
      final String accessedVariableName = accessedVariable.getName();

      // closure variables imported by reference through the use list
      if (scopeHolder instanceof Function) {
        Function function = (Function) scopeHolder;
        if (function.isClosure()) {
          // findChildOfType searches all descendants, and only the first use list found is
          // inspected.
          PhpUseList useList = PsiTreeUtil.findChildOfType(function, PhpUseList.class);
          if (useList != null) {
            Variable[] variables = PsiTreeUtil.getChildrenOfType(useList, Variable.class);
            if (variables != null) {
              for (Variable variable: variables) {
                if (PhpLangUtil.equalsVariableNames(variable.getName(), accessedVariableName) && PhpWorkaroundUtil.isReadReference(variable)) {
                  return true;
                }
              }
            }
          }
        }
      }

      // A parameter settles the answer outright, so the flow search below never runs for
      // parameters.
      PsiElement resolvedElement = accessedVariable.resolve();
      if (resolvedElement instanceof Parameter) {
        return ((Parameter) resolvedElement).isPassByRef();
      }

      final Ref<Boolean> isReferenced = new Ref<>(false);
      // visitSelf is true, so a write-ref at this very access counts too. The first matching
      // write-ref stops its branch, and the Ref keeps the result for after the walk.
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
   * True for a $this qualifier or a self class reference; any other qualifier, or none, gives
   * false.
   */
  public static boolean isInObjectContext(final @NotNull FieldReference fieldReference) {
    PhpExpression reference = fieldReference.getClassReference();
    return reference instanceof Variable && PhpLangUtil.isThisReference((Variable) reference)
             || reference instanceof ClassReference && PhpLangUtil.isSelfReference((ClassReference) reference);
  }


  /**
   * Filter wrapper: accesses of other variables return true so the walk keeps going past them, and
   * all other instruction kinds get the base processor behaviour.
   */
  private static class MyVariableInstructionProcessor extends PhpInstructionProcessor {
    private final PhpInstructionProcessor myProcessor;
    private final CharSequence myVariableName;

    public MyVariableInstructionProcessor(final @NotNull CharSequence variableName, PhpInstructionProcessor processor) {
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
  }

  /**
   * Chooses which predecessors of instruction go into the walk's pool; initialNumber is the num()
   * of the instruction the walk started from.
   */
  private interface AppendPredecessorsStrategy {
    void appendPredecessors(@NotNull PhpInstruction instruction, @NotNull Collection<PhpInstruction> pool, int initialNumber);
  }

  /**
   * Follows every edge, so a loop is walked backwards through its body; the visited set is what
   * keeps this finite.
   */
  private static AppendPredecessorsStrategy ALL_APPEND_PREDECESSOR_STRATEGY = new AppendPredecessorsStrategy() {
    @Override
    public void appendPredecessors(@NotNull PhpInstruction instruction, @NotNull Collection<PhpInstruction> pool, int initialNumber) {
      pool.addAll(instruction.getPredecessors());
    }
  };

  // only predecessors numbered before the current instruction
  private static AppendPredecessorsStrategy IGNORE_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY = new AppendPredecessorsStrategy() {
    @Override
    public void appendPredecessors(@NotNull PhpInstruction instruction, @NotNull Collection<PhpInstruction> pool, int initialNumber) {
      Collection<PhpInstruction> predecessors = instruction.getPredecessors();
      int num = instruction.num();
      for (PhpInstruction predecessor : predecessors) {
        // Keeps a predecessor only if its number is lower than the current instruction's. For a
        // loop whose last instruction 9 jumps back to header 3, the edge from 9 into 3 is dropped
        // because 9 > 3, while an entry edge from 2 is kept.
        if (num > predecessor.num()) {
          pool.add(predecessor);
        }
      }
    }
  };

  // only predecessors numbered before the instruction the traversal started from
  private static AppendPredecessorsStrategy IGNORE_INITIAL_BACK_EDGES_APPEND_PREDECESSOR_STRATEGY = new AppendPredecessorsStrategy() {
    @Override
    public void appendPredecessors(@NotNull PhpInstruction instruction, @NotNull Collection<PhpInstruction> pool, int initialNumber) {
      Collection<PhpInstruction> predecessors = instruction.getPredecessors();
      for (PhpInstruction predecessor : predecessors) {
        // Compares against the start rather than the current instruction. Starting at 10, a
        // predecessor numbered 12 is dropped wherever it appears in the walk, and so is one
        // numbered 10.
        if (initialNumber > predecessor.num()) {
          pool.add(predecessor);
        }
      }
    }
  };

}
