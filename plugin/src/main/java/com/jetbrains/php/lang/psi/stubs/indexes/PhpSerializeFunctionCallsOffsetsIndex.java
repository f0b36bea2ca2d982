/*
 * For each PHP file, collects the text offsets of every call named serialize or unserialize,
 * walking the file's control flow to find call instructions. The offsets form one int list per
 * file, stored through the int-array externalizer shared with PhpInvokeCallsOffsetsIndex.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import gnu.trove.TIntArrayList;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Records the text offsets of calls to the global serialize() and unserialize() functions, which
 * use a class's serialization methods.
 */
public class PhpSerializeFunctionCallsOffsetsIndex extends PhpFlatCollectionIndexBase<TIntArrayList> {
  @NotNull
  @NonNls
  public static final ID<Boolean, TIntArrayList> KEY = ID.create("php.serialize.function.calls.offsets");

  @NotNull
  @Override
  public ID<Boolean, TIntArrayList> getName() {
    return KEY;
  }

  @Override
  protected TIntArrayList collectValues(@NotNull PhpFile file) {
    TIntArrayList offsets = new TIntArrayList();
    PhpControlFlowUtil.processFile(file, new PhpControlFlowUtil.PhpRecursiveInstructionProcessor() {
      @Override
      public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
        FunctionReference functionReference = instruction.getFunctionReference();
        String name = functionReference.getName();
        // Only the name is compared, ignoring case as PHP does for function names. Nothing here
        // checks which function the call resolves to.
        if ("serialize".equalsIgnoreCase(name) || "unserialize".equalsIgnoreCase(name)) {
          // Storing the reference's text offset lets a consumer locate the call again in the
          // file's text.
          offsets.add(functionReference.getTextOffset());
        }
        // Returning super's result keeps the walk going over the rest of the file's flow.
        return super.processPhpCallInstruction(instruction);
      }
    });
    return offsets;
  }

  @NotNull
  @Override
  public DataExternalizer<TIntArrayList> getValueExternalizer() {
    // The externalizer is reused so this index stores its offsets in the same format as the
    // invoke-calls index.
    return PhpInvokeCallsOffsetsIndex.IntArrayExternalizer.INSTANCE;
  }
}
