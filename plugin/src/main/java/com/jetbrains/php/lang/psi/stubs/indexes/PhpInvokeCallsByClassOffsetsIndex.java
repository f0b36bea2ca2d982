/*
 * Builds a file-based index that maps lowercase, backslash-prefixed class keys to the text offsets
 * of PHP calls whose function reference has no name. Such calls include `$x()` and `(new Foo)()`.
 * The indexer walks each PHP file's control flow with a collector. For each nameless call, it
 * turns the callee's inferred type into class keys and records the call's offset under each key.
 * getFileOffsets reads the index back for a set of keys within a scope and merges the offsets per
 * file.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ObjectUtils;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpInvokeCallsByClassOffsetsIndex extends FileBasedIndexExtension<String, IntList> {
  @NonNls public static final ID<String, IntList> KEY = ID.create("php.invoke.calls.by.class.offsets");

  @Override
  public @NotNull ID<String, IntList> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, IntList, FileContent> getIndexer() {
    // Non-PHP PSI yields an empty map. Otherwise the collector's map is returned as built, with
    // each key's offsets in the order the calls were visited.
    return inputData -> {
      PhpFile phpFile = ObjectUtils.tryCast(inputData.getPsiFile(), PhpFile.class);
      if (phpFile == null) {
        return Collections.emptyMap();
      }

      MyInvokeCallsCollector collector = new MyInvokeCallsCollector();
      PhpControlFlowUtil.processFile(phpFile, collector);
      return collector.myOffsetsByClassKey;
    };
  }

  /**
   * Returns empty hints when the callee yields no reference or its type is empty. Each literal of
   * the type is handled by the first rule that fits: a class-string contributes its parameters, a
   * plain class name contributes itself, and anything else falls back to scanning signatures.
   */
  private static @NotNull TypeHints collectTypeHints(@NotNull FunctionReference invokeCall) {
    PhpReference callableReference = getCallableReference(invokeCall);
    if (callableReference == null) {
      return new TypeHints(Set.of());
    }

    PhpType type = callableReference.getType();
    if (type.isEmpty()) {
      return new TypeHints(Set.of());
    }

    Set<String> classKeys = new HashSet<>();
    for (String typeLiteral : type.getTypesWithParametrisedParts()) {
      // Intersection literals such as `\A&\B` are skipped entirely, so neither part becomes a key.
      if (typeLiteral.contains("&")) {
        continue;
      }

      String baseType = StringUtil.trim(PhpType.removeParametrisedType(typeLiteral));
      // A bare class-string with no parameters adds nothing and does not fall through to the later
      // rules.
      if (StringUtil.equalsIgnoreCase(baseType, "\\class-string")) {
        Collection<String> classStringTypes = PhpType.getParametrizedParts(typeLiteral);
        if (classStringTypes.isEmpty()) {
          continue;
        }
        for (String classStringType : classStringTypes) {
          String classKey = asClassKey(classStringType);
          if (classKey != null) {
            classKeys.add(classKey);
          }
        }
        continue;
      }

      String classKey = asClassKey(baseType);
      if (classKey != null) {
        classKeys.add(classKey);
        continue;
      }

      // Reached only when the literal is not itself a usable class name, such as an unresolved
      // signature that embeds one.
      Set<String> signedClassHints = extractSignedClassHints(typeLiteral);
      if (!signedClassHints.isEmpty()) {
        classKeys.addAll(signedClassHints);
      }
    }

    return new TypeHints(classKeys);
  }

  /**
   * Array literals like `\Foo[]` are rejected before the parameters are stripped. After stripping,
   * empty, unresolved, primitive, broad and non-fully-qualified names are rejected, so `Foo`
   * returns null while `\Foo<int>` becomes `\foo`.
   */
  private static @Nullable String asClassKey(@NotNull String typeLiteral) {
    String trimmedTypeLiteral = StringUtil.trim(typeLiteral);
    if (StringUtil.endsWith(trimmedTypeLiteral, "[]")) {
      return null;
    }

    String type = StringUtil.trim(PhpType.removeParametrisedType(trimmedTypeLiteral));
    if (StringUtil.isEmpty(type) ||
        PhpType.isUnresolved(type) ||
        PhpType.isPrimitiveType(type) ||
        PhpType.isNotExtendablePrimitiveType(type) ||
        isBroadCallableType(type) ||
        !StringUtil.startsWithChar(type, '\\')) {
      return null;
    }

    return toClassKey(type);
  }

  /**
   * These types say nothing about a specific class, so keying on them would tie the call to no
   * useful class.
   */
  private static boolean isBroadCallableType(@NotNull String type) {
    return StringUtil.equalsIgnoreCase(type, "\\mixed") ||
           StringUtil.equalsIgnoreCase(type, "\\callable") ||
           StringUtil.equalsIgnoreCase(type, "\\object");
  }

  /**
   * Used both when indexing and, being public, by callers building query keys, so both sides
   * agree. For example, `Foo\Bar` becomes `\foo\bar`.
   */
  public static @NotNull String toClassKey(@NotNull String classFqn) {
    String normalized = StringUtil.startsWithChar(classFqn, '\\') ? classFqn : '\\' + classFqn;
    return StringUtil.toLowerCase(normalized);
  }

  // Scans unresolved signatures for class / polymorphic class keys followed by a fully qualified class name.
  private static @NotNull Set<String> extractSignedClassHints(@NotNull String typeLiteral) {
    Set<String> classKeys = new HashSet<>();
    int literalLength = typeLiteral.length();
    // Stopping two characters before the end keeps `i + 2` in range for the backslash check below.
    for (int i = 0; i < literalLength - 2; i++) {
      if (typeLiteral.charAt(i) != '#') {
        continue;
      }

      char signatureKey = typeLiteral.charAt(i + 1);
      if (signatureKey != PhpTypeSignatureKey.CLASS.getKey() &&
          signatureKey != PhpTypeSignatureKey.POLYMORPHIC_CLASS.getKey()) {
        continue;
      }

      int classNameStart = i + 2;
      if (typeLiteral.charAt(classNameStart) != '\\') {
        continue;
      }

      int classNameEnd = classNameStart + 1;
      // The name runs to the first character that is not a letter, digit, underscore or backslash.
      // For example, a `#`, a class key character, then `\Foo\Bar.baz` yields `\Foo\Bar`.
      while (classNameEnd < literalLength && isClassNameChar(typeLiteral.charAt(classNameEnd))) {
        classNameEnd++;
      }

      String classKey = asClassKey(typeLiteral.substring(classNameStart, classNameEnd));
      if (classKey != null) {
        classKeys.add(classKey);
      }

      // The loop's increment then resumes scanning right after the consumed name, so its
      // characters are not rescanned for `#`.
      i = classNameEnd - 1;
    }
    return classKeys;
  }

  private static boolean isClassNameChar(char c) {
    return c == '\\' || c == '_' || Character.isLetterOrDigit(c);
  }

  /**
   * For a `new` expression the callee's class reference is used. Otherwise the unwrapped callee
   * must itself be a PhpReference, such as a variable, or the result is null.
   */
  private static @Nullable PhpReference getCallableReference(@NotNull FunctionReference invokeCall) {
    PhpPsiElement callableExpression = unparenthesize(invokeCall.getFirstPsiChild());
    return callableExpression instanceof NewExpression newExpression
           ? newExpression.getClassReference()
           : ObjectUtils.tryCast(callableExpression, PhpReference.class);
  }

  /**
   * Unwraps any depth of parentheses. If extract returns null, the result is null.
   */
  private static @Nullable PhpPsiElement unparenthesize(@Nullable PhpPsiElement element) {
    PhpPsiElement current = element;
    while (current instanceof ParenthesizedExpression parenthesizedExpression) {
      current = parenthesizedExpression.extract();
    }
    return current;
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<IntList> getValueExternalizer() {
    // The same layout as PhpInvokeCallsOffsetsIndex.IntArrayExternalizer: a count, then the ints.
    return new DataExternalizer<>() {
      @Override
      public void save(@NotNull java.io.DataOutput out, IntList value) throws java.io.IOException {
        // Written as a count, then each int in list order; read mirrors this exactly.
        out.writeInt(value.size());
        for (int i = 0; i < value.size(); i++) out.writeInt(value.getInt(i));
      }

      @Override
      public IntList read(@NotNull java.io.DataInput in) throws java.io.IOException {
        int size = in.readInt();
        IntList result = new IntArrayList(size);
        for (int i = 0; i < size; i++) result.add(in.readInt());
        return result;
      }
    };
  }

  @Override
  public int getVersion() {
    // The platform discards stored data when this number changes, so it must move with any change
    // to keys, values or indexing logic.
    return 0;
  }

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  /**
   * An empty key set returns at once without touching the index.
   */
  public static @NotNull Map<VirtualFile, IntList> getFileOffsets(@NotNull GlobalSearchScope scope, @NotNull Set<String> classKeys) {
    if (classKeys.isEmpty()) {
      return Collections.emptyMap();
    }

    Map<VirtualFile, IntSet> fileOffsetSets = new HashMap<>();
    FileBasedIndex index = FileBasedIndex.getInstance();
    for (String classKey : classKeys) {
      ProgressManager.checkCanceled();
      index.processValues(KEY, classKey, null, (file, value) -> {
        ProgressManager.checkCanceled();
        // Per-file sets merge offsets across keys, so a call indexed under two keys appears once.
        // The resulting lists follow set iteration order, not text order.
        fileOffsetSets.computeIfAbsent(file, mappedFile -> new IntOpenHashSet()).addAll(value);
        return true;
      }, scope);
    }

    Map<VirtualFile, IntList> fileOffsets = new HashMap<>(fileOffsetSets.size());
    fileOffsetSets.forEach((file, offsets) -> fileOffsets.put(file, new IntArrayList(offsets)));
    return fileOffsets;
  }

  private static final class MyInvokeCallsCollector extends PhpControlFlowUtil.PhpRecursiveInstructionProcessor {
    /**
     * Filled during one file's traversal and handed directly to the platform as the indexer's
     * result.
     */
    private final Map<String, IntList> myOffsetsByClassKey = new HashMap<>();

    @Override
    public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
      FunctionReference reference = instruction.getFunctionReference();
      // Only calls with an empty name are recorded. Named calls are still passed to the super call
      // so traversal continues.
      if (StringUtil.isEmpty(reference.getName())) {
        // The call's text offset is the value stored, so readers locate the call by this position
        // in the file.
        int offset = reference.getTextOffset();
        TypeHints typeHints = collectTypeHints(reference);
        for (String classKey : typeHints.classKeys()) {
          addOffset(classKey, offset);
        }
      }

      // Delegating keeps the recursive processing going; its result decides whether traversal
      // continues.
      return super.processPhpCallInstruction(instruction);
    }

    private void addOffset(@NotNull String classKey, int offset) {
      // Since the keys of one call form a set, a single call adds its offset at most once per key.
      myOffsetsByClassKey.computeIfAbsent(classKey, s -> new IntArrayList()).add(offset);
    }
  }

  private record TypeHints(@NotNull Set<String> classKeys) {
  }
}
