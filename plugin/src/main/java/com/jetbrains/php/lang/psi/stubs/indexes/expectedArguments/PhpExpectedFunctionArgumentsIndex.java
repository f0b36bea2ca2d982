/*
 * Builds a file-based index over meta files that maps keys to the values their arguments are
 * expected to take, and stores those values on disk. The indexer walks each PHP file's control
 * flow with PhpExpectedFunctionArgumentsCollector and hands it the map to fill.
 * getExpectedFunctionArguments and createArgument turn one expression into typed
 * PhpExpectedFunctionArgument objects, and unwrapOperands splits A | B combinations into their
 * parts. VALUE_EXTERNALIZER writes each object after a one-byte Kind tag, so save, read and
 * getVersion must stay in step.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.*;

/**
 * Indexes the expectedArguments(...) calls of .phpstorm.meta.php files: for each function,
 * method ("\Class.method") or constant (signed "#D...") the values its arguments are expected to
 * take.
 */
public class PhpExpectedFunctionArgumentsIndex extends FileBasedIndexExtension<String, Collection<PhpExpectedFunctionArgument>> {
  /**
   * Identifies this index to FileBasedIndex; lookups of expected arguments use this ID.
   */
  public static final ID<String, Collection<PhpExpectedFunctionArgument>> KEY = ID.create("php.expected.function.arguments");

  /**
   * The kinds of values, in the order they are written to the index.
   */
  public enum Kind {
    /**
     * The ordinal is stored as the tag byte and read back through Kind.values(), so reordering or
     * inserting constants changes the meaning of stored data; append new kinds and raise
     * getVersion.
     */
    SCALAR, CONSTANT, CLASS_CONSTANT, CONSTANTS_FROM_CLASS, VALUES_FROM_CONSTANT, ANY_EXPRESSION
  }

  /**
   * Layout: an int count, then for each value a kind byte, after which ANY_EXPRESSION writes
   * nothing more. The other kinds write the value, then the argument index, the order, a presence
   * boolean and the set name if present, the flag and fromAttribute booleans, and for SCALAR a
   * trailing type string.
   */
  public static final DataExternalizer<Collection<PhpExpectedFunctionArgument>> VALUE_EXTERNALIZER = new DataExternalizer<>() {
    @Override
    public void save(DataOutput out, Collection<PhpExpectedFunctionArgument> arguments) throws IOException {
      out.writeInt(arguments.size());
      for (PhpExpectedFunctionArgument argument : arguments) {
        Kind kind = getKind(argument);
        out.writeByte(kind.ordinal());
        // The any-expression value is read back as the shared singleton, so it needs no fields.
        if (kind == Kind.ANY_EXPRESSION) continue;
        // A class constant is stored as two strings, class FQN and constant name, so read can
        // rebuild it without splitting the joined Class::NAME value.
        if (kind == Kind.CLASS_CONSTANT) {
          out.writeUTF(((PhpExpectedFunctionClassConstantArgument)argument).getClassFqn());
          out.writeUTF(((PhpExpectedFunctionClassConstantArgument)argument).getConstantName());
        }
        else {
          out.writeUTF(argument.getValue());
        }
        out.writeInt(argument.getArgumentIndex());
        out.writeInt(argument.getOrder());
        // The presence boolean comes before the optional set name because writeUTF cannot take
        // null.
        out.writeBoolean(argument.getArgumentSet() != null);
        if (argument.getArgumentSet() != null) out.writeUTF(argument.getArgumentSet());
        out.writeBoolean(argument.isFlag());
        out.writeBoolean(argument.isFromAttribute());
        // The type comes last, after fromAttribute, which is where read takes it, inside the
        // switch.
        if (kind == Kind.SCALAR) out.writeUTF(((PhpExpectedFunctionScalarArgument)argument).getType());
      }
    }

    @Override
    public Collection<PhpExpectedFunctionArgument> read(DataInput in) throws IOException {
      int size = in.readInt();
      List<PhpExpectedFunctionArgument> result = new ArrayList<>(size);
      for (int i = 0; i < size; i++) {
        // The tag byte maps back to Kind by ordinal, so the enum order must match the one used
        // when the data was written.
        Kind kind = Kind.values()[in.readByte()];
        if (kind == Kind.ANY_EXPRESSION) {
          result.add(PhpAnyExpressionArgument.INSTANCE);
          continue;
        }
        String value = in.readUTF();
        // For CLASS_CONSTANT the first string is the class FQN and the second is the constant
        // name, in the order save wrote them.
        String constantName = kind == Kind.CLASS_CONSTANT ? in.readUTF() : null;
        int index = in.readInt();
        int order = in.readInt();
        String set = in.readBoolean() ? in.readUTF() : null;
        boolean flag = in.readBoolean();
        boolean fromAttribute = in.readBoolean();
        result.add(switch (kind) {
          // The SCALAR type string is read here, after the three booleans, matching its place at
          // the end of save's record.
          case SCALAR -> new PhpExpectedFunctionScalarArgument(value, index, order, set, flag, in.readUTF(), fromAttribute);
          case CONSTANT -> new PhpExpectedFunctionConstantArgument(value, index, order, set, flag, fromAttribute);
          case CLASS_CONSTANT -> new PhpExpectedFunctionClassConstantArgument(value, constantName, index, order, set, flag, fromAttribute);
          case CONSTANTS_FROM_CLASS -> new PhpExpectedFunctionConstantsFromClassArgument(value, index, order, set, flag, fromAttribute);
          case VALUES_FROM_CONSTANT -> new PhpExpectedFunctionValuesFromConstantArguments(value, index, order, set, flag, fromAttribute);
          case ANY_EXPRESSION -> PhpAnyExpressionArgument.INSTANCE;
        });
      }
      return result;
    }
  };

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
   * Kinds are chosen by instanceof checks in this order, so a subclass of one of these kinds gets
   * the first tag that matches; anything else is stored as ANY_EXPRESSION and keeps none of its
   * fields.
   */
  public static @NotNull Kind getKind(@NotNull PhpExpectedFunctionArgument argument) {
    if (argument instanceof PhpExpectedFunctionScalarArgument) return Kind.SCALAR;
    if (argument instanceof PhpExpectedFunctionConstantArgument) return Kind.CONSTANT;
    if (argument instanceof PhpExpectedFunctionClassConstantArgument) return Kind.CLASS_CONSTANT;
    if (argument instanceof PhpExpectedFunctionConstantsFromClassArgument) return Kind.CONSTANTS_FROM_CLASS;
    if (argument instanceof PhpExpectedFunctionValuesFromConstantArguments) return Kind.VALUES_FROM_CONSTANT;
    return Kind.ANY_EXPRESSION;
  }

  /**
   * Whether the call is the meta function of the given name (expectedArguments, argumentsSet, ...).
   */
  public static boolean metaFunctionWithName(@Nullable FunctionReference reference, @NotNull String name) {
    // Compares the reference's name exactly, case included; a null reference never matches.
    return reference != null && name.equals(reference.getName());
  }

  /**
   * The operands of a flag combination (A | B | C); any other element stands for itself.
   */
  public static @NotNull Collection<PsiElement> unwrapOperands(@Nullable PsiElement element) {
    // Breadth-first walk over nested BIT_EXPRESSION nodes. For a tree (A | B) | C the queue yields
    // C before A and B, so the result is C, A, B rather than source order.
    List<PsiElement> result = new ArrayList<>();
    Deque<PsiElement> queue = new ArrayDeque<>();
    if (element != null) queue.add(element);
    while (!queue.isEmpty()) {
      PsiElement current = queue.poll();
      // Only nodes of type BIT_EXPRESSION are split; any other binary expression is kept as one
      // operand.
      if (current instanceof BinaryExpression && PhpPsiUtil.isOfType(current, PhpElementTypes.BIT_EXPRESSION)) {
        BinaryExpression binary = (BinaryExpression)current;
        // A missing operand in an incomplete expression is skipped rather than queued.
        if (binary.getLeftOperand() != null) queue.add(binary.getLeftOperand());
        if (binary.getRightOperand() != null) queue.add(binary.getRightOperand());
      }
      else {
        result.add(current);
      }
    }
    return result;
  }

  /**
   * The values one expression of an expectedArguments call stands for; a flag combination gives
   * each of its operands, marked as flags.
   */
  public static @NotNull Collection<PhpExpectedFunctionArgument> getExpectedFunctionArguments(@NotNull PsiElement element,
                                                                                            int argumentIndex,
                                                                                            int order,
                                                                                            @Nullable String argumentSet) {
    // Delegates with fromAttribute false, which is the case for values read from expectedArguments
    // calls.
    return getExpectedFunctionArguments(element, argumentIndex, order, argumentSet, false);
  }

  /**
   * The same, marked as coming from an attribute (#[ExpectedValues]) when fromAttribute is set.
   */
  public static @NotNull Collection<PhpExpectedFunctionArgument> getExpectedFunctionArguments(@NotNull PsiElement element,
                                                                                            int argumentIndex,
                                                                                            int order,
                                                                                            @Nullable String argumentSet,
                                                                                            boolean fromAttribute) {
    Collection<PsiElement> operands = unwrapOperands(element);
    // The flag mark follows the operand count, not the number of values made: A | $x gives one
    // value still marked as a flag, and a single operand is never a flag.
    boolean flag = operands.size() > 1;
    List<PhpExpectedFunctionArgument> result = new ArrayList<>();
    for (PsiElement operand : operands) {
      // Every operand gets the same argument index and order, so the parts of one combination
      // share one position.
      PhpExpectedFunctionArgument argument = createArgument(operand, argumentIndex, order, argumentSet, flag, fromAttribute);
      if (argument != null) result.add(argument);
    }
    return result;
  }

  private static @Nullable PhpExpectedFunctionArgument createArgument(PsiElement element, int argumentIndex, int order,
                                                                      @Nullable String argumentSet, boolean flag, boolean fromAttribute) {
    // The operands handled are global constants, class constants, string literals and numbers;
    // anything else gives null, which the caller drops.
    if (element instanceof ConstantReference) {
      String fqn = ((ConstantReference)element).getFQN();
      // A constant whose FQN cannot be worked out gives no value.
      return fqn == null ? null : new PhpExpectedFunctionConstantArgument(fqn, argumentIndex, order, argumentSet, flag, fromAttribute);
    }
    if (element instanceof ClassConstantReference) {
      ClassConstantReference reference = (ClassConstantReference)element;
      // The class part must be a ClassReference and the constant must have a name; otherwise no
      // value is made.
      if (!(reference.getClassReference() instanceof ClassReference) || reference.getName() == null) return null;
      String classFqn = ((ClassReference)reference.getClassReference()).getFQN();
      return classFqn == null ? null
                              : new PhpExpectedFunctionClassConstantArgument(classFqn, reference.getName(), argumentIndex, order, argumentSet,
                                                                             flag, fromAttribute);
    }
    if (element instanceof StringLiteralExpression) {
      // A string keeps its literal text, quotes included, and is typed as string.
      return new PhpExpectedFunctionScalarArgument(element.getText(), argumentIndex, order, argumentSet, flag, PhpType._STRING, fromAttribute);
    }
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.NUMBER)) {
      String text = element.getText();
      // Numbers are told apart by a dot: 10 is int and 1.5 is float.
      String type = text.contains(".") ? PhpType._FLOAT : PhpType._INT;
      return new PhpExpectedFunctionScalarArgument(text, argumentIndex, order, argumentSet, flag, type, fromAttribute);
    }
    return null;
  }

  @Override
  public @NotNull ID<String, Collection<PhpExpectedFunctionArgument>> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, Collection<PhpExpectedFunctionArgument>, FileContent> getIndexer() {
    // A file that is not a PhpFile gives an empty map; otherwise the collector fills the map while
    // the file's control flow is walked.
    return inputData -> {
      PsiFile file = inputData.getPsiFile();
      if (!(file instanceof PhpFile)) return Collections.emptyMap();
      Map<String, Collection<PhpExpectedFunctionArgument>> map = new HashMap<>();
      PhpControlFlowUtil.processFlow(((PhpFile)file).getControlFlow(), new PhpExpectedFunctionArgumentsCollector(map, Collections.emptyMap()));
      return map;
    };
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return KEY_DESCRIPTOR;
  }

  @Override
  public @NotNull DataExternalizer<Collection<PhpExpectedFunctionArgument>> getValueExternalizer() {
    return VALUE_EXTERNALIZER;
  }

  @Override
  public int getVersion() {
    // Raise this whenever the value layout, the Kind order or the collected keys change, so that
    // stored data is rebuilt.
    return 2;
  }

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    // Only files that PhpParameterBasedTypeProvider.isMeta accepts are indexed.
    return PhpParameterBasedTypeProvider::isMeta;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }
}
