/*
 * Builds a file-based index whose keys are the WordPress hooks a PHP file registers or fires and
 * whose values are empty, so a lookup only tells which files mention a hook. The indexer records
 * nothing while WordPress support is off for the project. Otherwise it walks the control flow of
 * the file's top level and then of each function, and at every call it asks WPHookUtils for a
 * registration first and then for an invocation. The key descriptor writes each hook as its type
 * ordinal, its part count, and for each part a string flag and its text, and reads them back in
 * the same order.
 */
package com.jetbrains.php.wordpress.hooks;

import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.indexing.ScalarIndexExtension;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantNameIndex;
import com.jetbrains.php.wordpress.settings.WPDataService;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * hook=>null: every hook that a file registers (add_action, add_filter) or fires (do_action,
 * apply_filters, ...), dynamic name parts included.
 */
public final class WPHooksIndex extends ScalarIndexExtension<WPHook> {
  public static final ID<WPHook, Void> KEY = ID.create("wordpress.hooks");

  @Override
  public @NotNull ID<WPHook, Void> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<WPHook, Void, FileContent> getIndexer() {
    return inputData -> {
      // With support off the file gets an empty map, so no hook is recorded for it.
      if (!WPDataService.getInstance(inputData.getProject()).isEnabled()) {
        return Collections.emptyMap();
      }
      final Map<WPHook, Void> result = new HashMap<>();
      PhpFile file = (PhpFile)inputData.getPsiFile();
      PhpInstructionProcessor processor = new PhpInstructionProcessor() {
        @Override
        public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
          FunctionReference reference = instruction.getFunctionReference();
          // A call is tried as a registration first and only then as an invocation, so each call
          // yields at most one hook.
          WPHook hook = WPHookUtils.getPotentialHookFromRegistration(reference, false);
          if (hook == null) {
            hook = WPHookUtils.getPotentialHookFromInvocation(reference, false);
          }
          if (hook != null) {
            // The map works as a set, so a hook found several times in one file becomes one key.
            result.put(hook, null);
          }
          return true;
        }
      };
      PhpControlFlowUtil.processFile(file, processor);
      // hooks fired in functions, methods and closures: each has a control flow of its own
      for (Function function : PsiTreeUtil.findChildrenOfType(file, Function.class)) {
        PhpControlFlowUtil.processFlow(function.getControlFlow(), processor);
      }
      return result;
    };
  }

  @Override
  public @NotNull KeyDescriptor<WPHook> getKeyDescriptor() {
    return new KeyDescriptor<>() {
      @Override
      public void save(@NotNull DataOutput out, WPHook hook) throws IOException {
        // The ordinal fits in one byte, and read maps it back through values(), so reordering the
        // enum constants changes what stored keys mean.
        out.writeByte(hook.getType().ordinal());
        List<WPHookNamePart> parts = hook.getName().getParts();
        out.writeInt(parts.size());
        for (WPHookNamePart part : parts) {
          out.writeBoolean(part.isStringValue());
          out.writeUTF(part.getText());
        }
      }

      @Override
      public WPHook read(@NotNull DataInput in) throws IOException {
        WPHookType type = WPHookType.values()[in.readByte()];
        int size = in.readInt();
        List<WPHookNamePart> parts = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
          boolean isString = in.readBoolean();
          parts.add(new WPHookNamePart(in.readUTF(), isString));
        }
        return new WPHook(new WPHookName(parts), type);
      }
    };
  }

  @Override
  public int getVersion() {
    // This number must be raised whenever the key format or what gets indexed changes, so that
    // stored data is rebuilt.
    return 2;
  }

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }
}
