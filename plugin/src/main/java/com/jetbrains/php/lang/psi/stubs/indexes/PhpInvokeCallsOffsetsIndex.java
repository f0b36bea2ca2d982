/*
 * Records, for each PHP file, the text offsets of call instructions whose function reference has
 * an empty name. A recursive control-flow processor gathers the offsets into an int list, and
 * IntArrayExternalizer stores that list as a count followed by the values.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.FunctionReference;

import gnu.trove.TIntArrayList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpInvokeCallsOffsetsIndex extends PhpFlatCollectionIndexBase<TIntArrayList> {
  @NotNull
  @NonNls
  public static final ID<Boolean, TIntArrayList> KEY = ID.create("php.invoke.calls.offsets");

  @NotNull
  @Override
  public ID<Boolean, TIntArrayList> getName() {
    return KEY;
  }

  @Override
  protected TIntArrayList collectValues(@NotNull PhpFile file) {
    MyInvokeCallsCollector collector = new MyInvokeCallsCollector();
    // processFile drives the collector over the file's control flow, filling myList as a side
    // effect.
    PhpControlFlowUtil.processFile(file, collector);
    return collector.myList;
  }

  private static class MyInvokeCallsCollector extends PhpControlFlowUtil.PhpRecursiveInstructionProcessor {
    /**
     * Offsets are appended in the order the processor visits the calls, and duplicates are kept.
     */
    private final TIntArrayList myList = new TIntArrayList();

    @Override
    public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
      FunctionReference functionReference = instruction.getFunctionReference();
      // Calls without a function name are recorded by their text offset
      if (StringUtil.isEmpty(functionReference.getName())) {
        myList.add(functionReference.getTextOffset());
      }
      // Deferring to the superclass keeps its default handling of the instruction, and its result
      // decides whether processing continues.
      return super.processPhpCallInstruction(instruction);
    }
  }


  @NotNull
  @Override
  public DataExternalizer<TIntArrayList> getValueExternalizer() {
    return IntArrayExternalizer.INSTANCE;
  }


  public static class IntArrayExternalizer implements DataExternalizer<TIntArrayList> {
    static final IntArrayExternalizer INSTANCE = new IntArrayExternalizer();

    @Override
    public void save(@NotNull DataOutput out, TIntArrayList value) throws IOException {
      // For offsets [12, 40] this writes the ints 2, 12, 40; read relies on the leading count.
      out.writeInt(value.size());
      for (int i = 0; i < value.size(); i++) {
        out.writeInt(value.get(i));
      }
    }

    @Override
    public TIntArrayList read(@NotNull DataInput in) throws IOException {
      int size = in.readInt();
      // The list is created with room for size entries before the loop fills it.
      TIntArrayList result = new TIntArrayList(size);
      for (int i = 0; i < size; i++) {
        result.add(in.readInt());
      }
      return result;
    }
  }


  @Override
  public int getVersion() {
    // Deriving the version from the base class means a version change there also forces this index
    // to be rebuilt.
    return super.getVersion() + 1;
  }
}
