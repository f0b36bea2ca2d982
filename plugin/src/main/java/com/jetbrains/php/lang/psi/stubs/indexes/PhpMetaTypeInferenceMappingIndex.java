/*
 * Indexes the override(target, mapping) calls in meta files, found by walking each file's control
 * flow. Each call is keyed by the signature of the function or method it targets, and its value is
 * a table from keys to values at argument positions. The indexer gets the key from getSignature
 * and the position from getArgumentIndex, then fills the table through addMapping. getMap gathers
 * every key in the project and merges the tables stored under the same signature. The externalizer
 * writes a table as nested counts and strings, and read consumes them in exactly that order.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpMetaTypeMappingsTable;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgumentsIndex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Indexes the override(...) calls of .phpstorm.meta.php files by the signature of the function or method they name
 * ("#F\foo", "#M#C\Foo.bar"): override(\Foo::get(0), map(['a' => \A::class, '' => '@Suffix'])) maps argument values to
 * types at that argument position ('' giving the pattern), type(n) and elementType(n) make the call return the type of
 * argument n or of its elements.
 */
public class PhpMetaTypeInferenceMappingIndex extends FileBasedIndexExtension<String, PhpMetaTypeMappingsTable> {
  public static final ID<String, PhpMetaTypeMappingsTable> KEY = ID.create("php.meta.type.inference.mapping");

  /**
   * The override tables of all meta files of the project by function signature; tables of one function from several
   * files are merged.
   */
  public static @NotNull Map<String, PhpMetaTypeMappingsTable> getMap(@NotNull Project project) {
    FileBasedIndex index = FileBasedIndex.getInstance();
    GlobalSearchScope scope = GlobalSearchScope.allScope(project);
    Map<String, PhpMetaTypeMappingsTable> result = new HashMap<>();
    // A signature gets an entry in the result only when at least one table is found for it in the
    // scope, because the entry is created inside the inner loop.
    for (String signature : index.getAllKeys(KEY, project)) {
      for (PhpMetaTypeMappingsTable table : index.getValues(KEY, signature, scope)) {
        // putAll adds each file's table into the accumulated one, so two meta files that override
        // the same method both contribute.
        result.computeIfAbsent(signature, k -> new PhpMetaTypeMappingsTable()).putAll(table);
      }
    }
    return result;
  }

  @Override
  public @NotNull ID<String, PhpMetaTypeMappingsTable> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, PhpMetaTypeMappingsTable, FileContent> getIndexer() {
    return inputData -> {
      PsiFile file = inputData.getPsiFile();
      // Content that does not parse to a PhpFile yields no keys instead of failing.
      if (!(file instanceof PhpFile)) return Collections.emptyMap();
      Map<String, PhpMetaTypeMappingsTable> map = new HashMap<>();
      PhpControlFlowUtil.processFlow(((PhpFile)file).getControlFlow(), new PhpControlFlowUtil.PhpRecursiveInstructionProcessor() {
        @Override
        public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
          FunctionReference call = instruction.getFunctionReference();
          // Both override arguments must themselves be calls, as in override(\Foo::get(0),
          // type(1)). Any other shape is skipped.
          if (PhpExpectedFunctionArgumentsIndex.metaFunctionWithName(call, "override")
              && call.getParameter(0) instanceof FunctionReference target
              && call.getParameter(1) instanceof FunctionReference mapping) {
            String signature = getSignature(target);
            if (signature != null) {
              // Several override calls on the same target in one file add to one table. For
              // example, override(\foo(1), type(0)) stores under \foo's function signature at
              // argument position 1.
              addMapping(map.computeIfAbsent(signature, k -> new PhpMetaTypeMappingsTable()), getArgumentIndex(target), mapping);
            }
          }
          // Returning super's result keeps the walk going through the rest of the flow.
          return super.processPhpCallInstruction(instruction);
        }
      });
      return map;
    };
  }

  /**
   * Returns null, so the call is not indexed, in three cases: the target has no name, the method's
   * qualifier is not a plain class reference (for example $obj->get()), or the FQN cannot be
   * worked out immediately. For a method, the class FQN is signed with the class key, then '.' and
   * the method name are appended, and the whole is signed with the method key.
   */
  private static @Nullable String getSignature(@NotNull FunctionReference target) {
    String name = target.getName();
    if (name == null || name.isEmpty()) return null;
    if (target instanceof MethodReference) {
      if (!(((MethodReference)target).getClassReference() instanceof ClassReference classReference)) return null;
      String classFqn = PhpCodeInsightUtil.getImmediateFQN(classReference);
      return classFqn == null ? null : PhpTypeSignatureKey.METHOD.sign(PhpTypeSignatureKey.CLASS.sign(classFqn) + "." + name);
    }
    String fqn = PhpCodeInsightUtil.getImmediateFQN(target);
    return fqn == null ? null : PhpTypeSignatureKey.FUNCTION.sign(fqn);
  }

  /** The argument position written in the target, \foo(1); the first one where none is written. */
  private static int getArgumentIndex(@NotNull FunctionReference target) {
    PsiElement argument = target.getParameter(0);
    // Falls back to 0 when the target has no argument, when its text is not an integer, or when
    // the number is negative. So \foo(2) gives 2, while \foo(-1) and \foo('x') both give 0.
    return argument == null ? 0 : Math.max(0, parseInt(argument.getText()));
  }

  private static int parseInt(String text) {
    try {
      // Trimming first lets ' 1 ' read as 1. Any other unparsable text becomes 0.
      return Integer.parseInt(text.trim());
    }
    catch (NumberFormatException e) {
      return 0;
    }
  }

  private static void addMapping(@NotNull PhpMetaTypeMappingsTable table, int argumentIndex, @NotNull FunctionReference mapping) {
    String name = mapping.getName();
    PsiElement argument = mapping.getParameter(0);
    // type(n) and elementType(n) store n as a string under the type or element-type key, at the
    // target's position. With n missing nothing is stored, and a non-numeric n stores "0".
    if ("type".equals(name) || "elementType".equals(name)) {
      if (argument != null) {
        String key = "type".equals(name) ? PhpParameterBasedTypeProvider.TYPE_KEY : PhpParameterBasedTypeProvider.ELEMENT_TYPE_KEY;
        table.put(key, argumentIndex, String.valueOf(parseInt(argument.getText())));
      }
    }
    else if ("map".equals(name) && argument instanceof ArrayCreationExpression array) {
      for (ArrayHashElement element : array.getHashElements()) {
        String key = getValueText(element.getKey());
        String value = getValueText(element.getValue());
        // Entries with any other key or value form, such as a variable or a concatenation, are
        // skipped without a trace.
        if (key == null || value == null) continue;
        table.put(key.isEmpty() ? PhpParameterBasedTypeProvider.PATTERN_KEY : key, argumentIndex, value);
      }
    }
  }

  /** The text a map key or value stands for: a string's contents or the FQN that Foo::class names. */
  private static @Nullable String getValueText(@Nullable PsiElement element) {
    if (element instanceof StringLiteralExpression literal) return literal.getContents();
    // Only the ::class constant on a plain class reference counts. Foo::BAR returns null.
    if (element instanceof ClassConstantReference constant && "class".equals(constant.getName())
        && constant.getClassReference() instanceof ClassReference classReference) {
      return PhpCodeInsightUtil.getImmediateFQN(classReference);
    }
    return null;
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<PhpMetaTypeMappingsTable> getValueExternalizer() {
    return new DataExternalizer<>() {
      @Override
      public void save(@NotNull DataOutput out, PhpMetaTypeMappingsTable table) throws IOException {
        // The layout is the key count, then for each key its UTF name and its count of argument
        // positions, and for each position the index, the value count and the UTF values.
        out.writeInt(table.getKeys().size());
        for (String key : table.getKeys()) {
          out.writeUTF(key);
          Map<Integer, Set<String>> byArgument = table.getByArgument(key);
          out.writeInt(byArgument.size());
          for (Map.Entry<Integer, Set<String>> entry : byArgument.entrySet()) {
            out.writeInt(entry.getKey());
            out.writeInt(entry.getValue().size());
            for (String value : entry.getValue()) out.writeUTF(value);
          }
        }
      }

      @Override
      public PhpMetaTypeMappingsTable read(@NotNull DataInput in) throws IOException {
        PhpMetaTypeMappingsTable table = new PhpMetaTypeMappingsTable();
        // Each stored count is read back as a loop bound in the order save wrote it. Changing one
        // side without the other, or without raising getVersion, makes stored tables read back
        // wrongly.
        for (int keys = in.readInt(); keys > 0; keys--) {
          String key = in.readUTF();
          for (int arguments = in.readInt(); arguments > 0; arguments--) {
            int argumentIndex = in.readInt();
            for (int values = in.readInt(); values > 0; values--) table.put(key, argumentIndex, in.readUTF());
          }
        }
        return table;
      }
    };
  }

  @Override
  public int getVersion() {
    return 1;
  }

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    // Only files that the type provider recognises as meta files reach the indexer.
    return PhpParameterBasedTypeProvider::isMeta;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }
}
