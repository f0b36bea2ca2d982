/*
 * Indexes the exit point declarations of meta files. The indexer walks a file's control flow, and
 * for each exitPoint meta call whose first argument is itself a call, createData turns that inner
 * call into a PhpExitPointFunctionData. Entries are grouped under the bare function or method
 * name. Declarations with the same name in different classes or namespaces therefore share one key
 * and are told apart by their stored namespace and class. Keys and values use hand-written
 * serializers whose save and read sides must mirror each other field by field.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgumentsIndex;
import org.jetbrains.annotations.NotNull;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.*;

/**
 * Indexes the exitPoint(...) declarations of .phpstorm.meta.php files by the bare name of the
 * function or method they name: exitPoint(\Foo::fail()) or exitPoint(\stop(true)).
 */
public class PhpExitPointFunctionIndex extends FileBasedIndexExtension<String, Collection<PhpExitPointFunctionData>> {
  public static final ID<String, Collection<PhpExitPointFunctionData>> KEY = ID.create("php.exit.point.functions");
  private static final String EXIT_POINT_FUNCTION_NAME = "exitPoint";

  /**
   * Keys are written with writeUTF and read with readUTF, so a key round-trips unchanged.
   */
  private static final KeyDescriptor<String> KEY_DESCRIPTOR = new KeyDescriptor<>() {
    @Override
    public void save(DataOutput out, String value) throws IOException {
      out.writeUTF(value);
    }

    @Override
    public String read(DataInput in) throws IOException {
      return in.readUTF();
    }
  };

  /**
   * A value is stored as a count, then for each entry a flagged namespace, a flagged class name,
   * the function name, and the expected arguments in the format of
   * PhpExpectedFunctionArgumentsIndex; read must consume the fields in exactly this order.
   */
  private static final DataExternalizer<Collection<PhpExitPointFunctionData>> VALUE_EXTERNALIZER = new DataExternalizer<>() {
    @Override
    public void save(DataOutput out, Collection<PhpExitPointFunctionData> values) throws IOException {
      out.writeInt(values.size());
      for (PhpExitPointFunctionData data : values) {
        writeNullable(out, data.getNamespaceFQN());
        writeNullable(out, data.getClassName());
        out.writeUTF(data.getFunctionName());
        PhpExpectedFunctionArgumentsIndex.VALUE_EXTERNALIZER.save(out, data.getExpectedFunctionArguments());
      }
    }

    @Override
    public Collection<PhpExitPointFunctionData> read(DataInput in) throws IOException {
      int size = in.readInt();
      List<PhpExitPointFunctionData> result = new ArrayList<>(size);
      for (int i = 0; i < size; i++) {
        String namespace = readNullable(in);
        String className = readNullable(in);
        String name = in.readUTF();
        // Copying into an ArrayList hands the data object a List, whatever collection type the
        // shared argument externalizer returns.
        List<PhpExpectedFunctionArgument> arguments = new ArrayList<>(PhpExpectedFunctionArgumentsIndex.VALUE_EXTERNALIZER.read(in));
        result.add(new PhpExitPointFunctionData(namespace, className, name, arguments));
      }
      return result;
    }
  };

  /**
   * A nullable string is a boolean flag followed by the text only when the flag is true, so
   * readNullable gives null back as null rather than as some string.
   */
  private static void writeNullable(DataOutput out, String s) throws IOException {
    out.writeBoolean(s != null);
    if (s != null) out.writeUTF(s);
  }

  private static String readNullable(DataInput in) throws IOException {
    return in.readBoolean() ? in.readUTF() : null;
  }

  @Override
  public @NotNull ID<String, Collection<PhpExitPointFunctionData>> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, Collection<PhpExitPointFunctionData>, FileContent> getIndexer() {
    return inputData -> {
      PsiFile file = inputData.getPsiFile();
      // A file that is not a PhpFile contributes no entries.
      if (!(file instanceof PhpFile)) return Collections.emptyMap();
      Map<String, Collection<PhpExitPointFunctionData>> map = new HashMap<>();
      // Only call instructions in the file's control flow are examined; other instructions pass
      // through the processor unchanged.
      PhpControlFlowUtil.processFlow(((PhpFile)file).getControlFlow(), new PhpControlFlowUtil.PhpRecursiveInstructionProcessor() {
        @Override
        public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
          FunctionReference call = instruction.getFunctionReference();
          // A call counts only when it is recognised as the exitPoint meta function and its first
          // argument is itself a call, e.g. exitPoint(\Foo::fail()); any other argument shape is
          // skipped.
          if (PhpExpectedFunctionArgumentsIndex.metaFunctionWithName(call, EXIT_POINT_FUNCTION_NAME)
              && call.getParameter(0) instanceof FunctionReference) {
            PhpExitPointFunctionData data = createData((FunctionReference)call.getParameter(0));
            // Grouping is by bare name, so exitPoint(\A\Foo::fail()) and exitPoint(\B\fail()) both
            // land in the list under "fail".
            if (data != null) map.computeIfAbsent(data.getFunctionName(), k -> new ArrayList<>()).add(data);
          }
          // The processor's own result for the instruction is returned, so the walk continues as
          // it would without this override.
          return super.processPhpCallInstruction(instruction);
        }
      });
      return map;
    };
  }

  private static PhpExitPointFunctionData createData(@NotNull FunctionReference target) {
    String name = target.getName();
    // A call without a usable name cannot be keyed, so it yields no entry.
    if (name == null || name.isEmpty()) return null;
    String className = null;
    String fqn;
    if (target instanceof MethodReference) {
      // A method counts only when it is qualified by a class reference such as \Foo::fail(); a
      // call on a variable or another expression yields no entry because no class FQN is taken
      // from it.
      if (!(((MethodReference)target).getClassReference() instanceof ClassReference)) return null;
      ClassReference classReference = (ClassReference)((MethodReference)target).getClassReference();
      String classFqn = PhpCodeInsightUtil.getImmediateFQN(classReference);
      if (classFqn == null) return null;
      className = classReference.getName();
      // Joining with a dot keeps the class and method in one last segment, so the parent namespace
      // taken below is the class's namespace, e.g. \A for \A\Foo.fail.
      fqn = classFqn + "." + name;
    }
    else {
      // For a plain function such as \stop, its own FQN gives the namespace; an unresolvable name
      // yields no entry.
      fqn = PhpCodeInsightUtil.getImmediateFQN(target);
      if (fqn == null) return null;
    }
    List<PhpExpectedFunctionArgument> arguments = new ArrayList<>();
    PsiElement[] parameters = target.getParameters();
    // Each argument of the inner call becomes expected-argument matchers at its position i, so
    // exitPoint(\stop(true)) records a value for argument 0, while a call without arguments leaves
    // the list empty and marks every call.
    for (int i = 0; i < parameters.length; i++) {
      arguments.addAll(PhpExpectedFunctionArgumentsIndex.getExpectedFunctionArguments(parameters[i], i, 0, null));
    }
    // Only the short class name is kept, alongside the namespace shared by the class and its
    // method.
    return new PhpExitPointFunctionData(PhpLangUtil.getParentNamespaceFQN(fqn), className, name, arguments);
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return KEY_DESCRIPTOR;
  }

  @Override
  public @NotNull DataExternalizer<Collection<PhpExitPointFunctionData>> getValueExternalizer() {
    return VALUE_EXTERNALIZER;
  }

  @Override
  public int getVersion() {
    // This number must be raised whenever the stored layout or the indexer changes; otherwise
    // entries written in the old layout would be read with the new one.
    return 1;
  }

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    return PhpParameterBasedTypeProvider::isMeta;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }
}
