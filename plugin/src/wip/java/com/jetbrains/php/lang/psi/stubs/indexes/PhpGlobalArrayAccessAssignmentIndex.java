package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * File-based index of assignments to the $GLOBALS array with a literal key ($GLOBALS['foo'] = ...): the variable name
 * maps to the offsets of its assignments in the file and the type each one assigns.
 */
public class PhpGlobalArrayAccessAssignmentIndex extends FileBasedIndexExtension<String, Int2ObjectMap<PhpType>> {
  @NotNull
  @NonNls
  public static final ID<String, Int2ObjectMap<PhpType>> KEY = ID.create("php.global.array.access.assignment");

  /**
   * The names assigned through $GLOBALS in any file of the project.
   */
  public static @NotNull Collection<String> getAllVariableNames(@NotNull Project project) {
    return FileBasedIndex.getInstance().getAllKeys(KEY, project);
  }

  /**
   * The assignments of the name through $GLOBALS, per file: offset of each assignment to the type it assigns.
   */
  public static @NotNull Map<VirtualFile, Int2ObjectMap<PhpType>> findAssignments(@NotNull Project project, @NotNull String name) {
    Map<VirtualFile, Int2ObjectMap<PhpType>> result = new HashMap<>();
    GlobalSearchScope scope = GlobalSearchScope.allScope(project);
    FileBasedIndex index = FileBasedIndex.getInstance();
    for (VirtualFile file : index.getContainingFiles(KEY, name, scope)) {
      index.processValues(KEY, name, file, (f, value) -> {
        result.computeIfAbsent(f, k -> new Int2ObjectOpenHashMap<>()).putAll(value);
        return true;
      }, scope);
    }
    return result;
  }

  @Override
  public @NotNull ID<String, Int2ObjectMap<PhpType>> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, Int2ObjectMap<PhpType>, FileContent> getIndexer() {
    return inputData -> {
      Map<String, Int2ObjectMap<PhpType>> result = new HashMap<>();
      if (!(inputData.getPsiFile() instanceof PhpFile file)) {
        return result;
      }
      for (AssignmentExpression assignment : PsiTreeUtil.findChildrenOfType(file, AssignmentExpression.class)) {
        String name = getGlobalsArrayKey(assignment.getVariable());
        if (name == null) continue;
        PsiElement value = assignment.getValue();
        PhpType type = value instanceof PhpTypedElement typed ? typed.getType() : PhpType.EMPTY;
        result.computeIfAbsent(name, k -> new Int2ObjectOpenHashMap<>()).put(assignment.getTextOffset(), type);
      }
      return result;
    };
  }

  /**
   * The literal key of $GLOBALS['key'], or null where the element is no such access.
   */
  private static String getGlobalsArrayKey(PsiElement element) {
    if (!(element instanceof ArrayAccessExpression access)
        || !(access.getValue() instanceof Variable variable) || !"GLOBALS".equals(variable.getName())) {
      return null;
    }
    ArrayIndex index = access.getIndex();
    return index != null && index.getValue() instanceof StringLiteralExpression literal ? literal.getContents() : null;
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<Int2ObjectMap<PhpType>> getValueExternalizer() {
    return new DataExternalizer<>() {
      @Override
      public void save(@NotNull DataOutput out, Int2ObjectMap<PhpType> value) throws IOException {
        out.writeInt(value.size());
        for (Int2ObjectMap.Entry<PhpType> entry : value.int2ObjectEntrySet()) {
          out.writeInt(entry.getIntKey());
          PhpGeneratorsOperandsTypeIndex.saveType(out, entry.getValue());
        }
      }

      @Override
      public Int2ObjectMap<PhpType> read(@NotNull DataInput in) throws IOException {
        int size = in.readInt();
        Int2ObjectMap<PhpType> result = new Int2ObjectOpenHashMap<>(size);
        for (int i = 0; i < size; i++) {
          int offset = in.readInt();
          result.put(offset, PhpGeneratorsOperandsTypeIndex.readType(in));
        }
        return result;
      }
    };
  }

  @Override
  public int getVersion() {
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
