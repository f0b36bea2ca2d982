/*
 * Builds a file-based index whose keys are names of functions passed as a string second argument
 * to hook registration calls; keys carry no values. The indexer walks each PHP file's control flow
 * and asks WPHookUtils whether each call is a potential hook registration. For each such call it
 * records the literal's contents prefixed with its namespace. The key descriptor makes keys
 * compare case-insensitively.
 */
package com.jetbrains.php.wordpress.hooks;

import com.intellij.util.ObjectUtils;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.indexing.ScalarIndexExtension;
import com.intellij.util.io.CaseInsensitiveEnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.impl.PhpNamedElementImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantNameIndex;
import com.jetbrains.php.wordpress.settings.WPDataService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * function_name=>null
 */
public final class WPHookCallbacksIndex extends ScalarIndexExtension<String> {
  public static final ID<String, Void> KEY = ID.create("wordpress.hook.callbacks");

  @Override
  public @NotNull ID<String, Void> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, Void, FileContent> getIndexer() {
    return new DataIndexer<>() {
      @Override
      public @NotNull Map<String, Void> map(@NotNull FileContent inputData) {
        // While WPDataService reports disabled, a file contributes no keys.
        if (!WPDataService.getInstance(inputData.getProject()).isEnabled()) {
          return Collections.emptyMap();
        }
        final Map<String, Void> resultMap = new HashMap<>();
        // The cast needs the PSI file to be a PhpFile; the input filter below is the PHP filter
        // from PhpConstantNameIndex.
        final PhpFile phpFile = ((PhpFile)inputData.getPsiFile());

        PhpControlFlowUtil.processFile(phpFile, new PhpInstructionProcessor() {
          @Override
          public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
            FunctionReference functionReference = instruction.getFunctionReference();
            WPHook hook = WPHookUtils.getPotentialHookFromRegistration(functionReference, false);
            if (hook != null) {
              String hookedFunctionName = getHookedFunctionNameFrom(functionReference);
              if (hookedFunctionName != null) {
                // The map acts as a set, so a function hooked several times in one file yields a
                // single key.
                resultMap.put(hookedFunctionName, null);
              }
            }

            // Returning true keeps the walk going, so every call in the file is visited.
            return true;
          }

          private static @Nullable String getHookedFunctionNameFrom(FunctionReference functionReference) {
            StringLiteralExpression parameter = ObjectUtils
              .tryCast(functionReference.getParameter(1), StringLiteralExpression.class);
            // Only a string literal callback is indexed; array callbacks give null. The namespace
            // from PhpNamedElementImpl is prepended to the contents as written, so a literal that
            // already holds a qualified name gets the prefix as well.
            return parameter != null ? PhpNamedElementImpl.getNamespace(parameter) + parameter.getContents() : null;
          }
        });

        return resultMap;
      }
    };
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    // PHP function names are case-insensitive, so lookups should match regardless of case.
    return new CaseInsensitiveEnumeratorStringDescriptor();
  }

  @Override
  public int getVersion() {
    // The platform rebuilds the index when this number changes, so it must be raised whenever the
    // indexed keys change.
    return 1;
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
