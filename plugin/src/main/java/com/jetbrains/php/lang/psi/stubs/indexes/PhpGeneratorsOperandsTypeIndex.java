/*
 * Builds a file-based index from the fully qualified name of each top-level function to the key
 * and value types of its yield instructions, and answers lookups for just the key types or just
 * the value types. The indexer walks each function's control flow and collects one operand pair
 * per yield that has any type. Lookups ask the index for a function's FQN across all scope and
 * merge the results. Types are stored through saveType and read back through readType, which must
 * use the same layout.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpYieldInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpYieldInstructionImpl;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpFuncGetArgUsageProvider;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpGeneratorsOperandsTypeIndex
  extends FileBasedIndexExtension<String, Collection<PhpGeneratorsOperandsTypeIndex.PhpGeneratorOperand>> {
  @NotNull
  @NonNls
  public static final ID<String, Collection<PhpGeneratorOperand>> KEY = ID.create("php.generator.operands.type.index");

  /**
   * Serializes a function's whole operand collection, reading it back into a HashSet.
   */
  private final static PhpCollectionExternalizer<PhpGeneratorOperand> EXTERNALIZER =
    new PhpCollectionExternalizer<>(PhpGeneratorOperand.EXTERNALIZER, HashSet::new);


  @NotNull
  @Override
  public ID<String, Collection<PhpGeneratorOperand>> getName() {
    return KEY;
  }

  @NotNull
  @Override
  public DataIndexer<String, Collection<PhpGeneratorOperand>, FileContent> getIndexer() {
    return new DataIndexer<String, Collection<PhpGeneratorOperand>, FileContent>() {
      @Override
      @NotNull
      public Map<String, Collection<PhpGeneratorOperand>> map(@NotNull FileContent inputData) {
        // If a file declares two top-level functions with the same FQN, ContainerUtil::union
        // merges their operand sets into a single entry rather than letting one overwrite the
        // other.
        Map<String, Collection<PhpGeneratorOperand>> res = PhpFuncGetArgUsageProvider.findTopLevelFunctions(inputData.getPsiFile())
          .mapToEntry(PhpNamedElement::getFQN, fun -> getGeneratorOperands(fun))
          .toMap(ContainerUtil::union);
        return res;
      }
    };
  }

  public static Collection<PhpGeneratorOperand> getGeneratorOperands(final Function function) {
    final Collection<PhpGeneratorOperand> res = new HashSet<>();

    PhpControlFlowUtil.processFlow(function.getControlFlow(), new PhpInstructionProcessor() {
      @Override
      public boolean processYieldInstruction(final PhpYieldInstruction instruction) {
        // The yield's argument supplies the key type, and the value comes from the implementation
        // class, so this cast assumes every yield instruction is a PhpYieldInstructionImpl.
        PhpType keyType = new PhpType().add(instruction.getArgument());
        PhpType valueType = new PhpType().add(((PhpYieldInstructionImpl)instruction).getValue());
        // A yield whose key and value types are both empty is not recorded, so a function with no
        // typed yields maps to an empty set.
        if (!keyType.isEmpty() || !valueType.isEmpty()) res.add(new PhpGeneratorOperand(keyType, valueType));
        // Returning true lets processFlow go on to the function's remaining instructions.
        return true;
      }
    });

    return res;
  }

  private static Collection<PhpGeneratorOperand> fetchGeneratorOperands(@NotNull final PsiElement e) {
    if (e instanceof Function) {
      // getValues returns one collection per file that indexed this FQN, so same-named functions
      // in different files are flattened into one list of operands.
      return ContainerUtil.flatten(
        FileBasedIndex.getInstance().getValues(PhpGeneratorsOperandsTypeIndex.KEY, ((Function) e).getFQN(),
                                               GlobalSearchScope.allScope(e.getProject())));
    }
    else {
      // Only Function elements have indexed operands; anything else yields an empty list.
      return Collections.emptyList();
    }
  }

  public static @NotNull Collection<PhpType> getYieldKeyTypes(@NotNull final PsiElement e) {
    // In each operand, first holds the yield key type and second holds the value type.
    return ContainerUtil.map(fetchGeneratorOperands(e), p -> p.first);
  }

  public static @NotNull Collection<PhpType> getYieldValueTypes(@NotNull final PsiElement e) {
    return ContainerUtil.map(fetchGeneratorOperands(e), p -> p.second);
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<Collection<PhpGeneratorOperand>> getValueExternalizer() {
    return EXTERNALIZER;
  }

  @Override
  public int getVersion() {
    // This must be raised whenever the indexing logic or stored layout changes, so that index data
    // written in the old form is rebuilt.
    return 2;
  }

  @Override
  public FileBasedIndex.@NotNull InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    // The yield types come from parsing the file's PSI, so the index needs the file content.
    return true;
  }

  // A type is stored as its count of type strings followed by the strings themselves
  public static PhpType readType(final DataInput in) throws IOException {
    int size = in.readInt();
    PhpType type = new PhpType();
    for (int i = 0; i < size; i++)
      type.add(in.readUTF());
    return type;
  }

  /**
   * Writes the type strings in the set's iteration order after their count; readType relies on
   * that count to know how many strings follow, so the two must change together. writeUTF throws
   * UTFDataFormatException for a string whose encoding exceeds 65535 bytes.
   */
  public static void saveType(@NotNull final DataOutput out, final PhpType type) throws IOException {
    Set<String> types = type.getTypes();
    out.writeInt(types.size());
    for (String s : types) out.writeUTF(s);
  }

  protected static class PhpGeneratorOperand extends Pair<PhpType, PhpType> {
    final static DataExternalizer<PhpGeneratorOperand> EXTERNALIZER =
        new DataExternalizer<PhpGeneratorOperand>() {
          @Override
          public void save(@NotNull final DataOutput out, final PhpGeneratorOperand value) throws IOException {
            // The key type is written before the value type, and read must use the same order.
            saveType(out, value.first);
            saveType(out, value.second);
          }

          @Override
          public PhpGeneratorOperand read(@NotNull final DataInput in) throws IOException {
            PhpType keyType = readType(in);
            PhpType valueType = readType(in);
            return new PhpGeneratorOperand(keyType, valueType);
          }
        };

    public PhpGeneratorOperand(final PhpType keyType,
                               final PhpType valueType) {
      super(keyType, valueType);
    }
  }
}
