/*
 * Builds a file index of assignments to $GLOBALS with a literal string key. The key becomes the
 * index key, and the value maps each assignment's text offset to the type of the assigned value.
 * The indexer visits every assignment in a PHP file, getGlobalsKey filters the left-hand side, and
 * a custom externalizer stores the offset-to-type maps. getAllVariableNames lists the keys across
 * the project, and findAssignments gathers the map stored for one name in each file.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import org.jetbrains.annotations.NotNull;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * File index of the global variables that code defines by writing $GLOBALS['name'] = value: the
 * name maps to the offsets of those assignments in the file, each with the type of its value.
 */
public class PhpGlobalArrayAccessAssignmentIndex extends FileBasedIndexExtension<String, Int2ObjectMap<PhpType>> {
  public static final ID<String, Int2ObjectMap<PhpType>> KEY = ID.create("php.global.array.access.assignment");

  /** Every name assigned through $GLOBALS anywhere in the project. */
  public static @NotNull Collection<String> getAllVariableNames(@NotNull Project project) {
    // The names are read straight from the index keys of the whole project, without visiting any
    // file.
    return FileBasedIndex.getInstance().getAllKeys(KEY, project);
  }

  /** The $GLOBALS assignments of the name, per file: offset to the assigned type. */
  public static @NotNull Map<VirtualFile, Int2ObjectMap<PhpType>> findAssignments(@NotNull Project project, @NotNull String name) {
    Map<VirtualFile, Int2ObjectMap<PhpType>> result = new HashMap<>();
    // A file holds at most one value per key, so keying the result by file loses nothing, and
    // returning true visits every file in the project scope.
    FileBasedIndex.getInstance().processValues(KEY, name, null, (file, value) -> {
      result.put(file, value);
      return true;
    }, GlobalSearchScope.allScope(project));
    return result;
  }

  @Override
  public @NotNull ID<String, Int2ObjectMap<PhpType>> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, Int2ObjectMap<PhpType>, FileContent> getIndexer() {
    return inputData -> {
      Map<String, Int2ObjectMap<PhpType>> map = new HashMap<>();
      inputData.getPsiFile().accept(new PhpRecursiveElementVisitor() {
        @Override
        public void visitPhpAssignmentExpression(AssignmentExpression assignment) {
          // Only the assigned side is checked, so $GLOBALS['a'] = 1 is recorded while $x =
          // $GLOBALS['a'] is not.
          String name = getGlobalsKey(assignment.getVariable());
          PsiElement value = assignment.getValue();
          if (name != null) {
            // A value that is not a typed element gets the empty type, so its offset is still
            // recorded.
            PhpType type = value instanceof PhpTypedElement ? ((PhpTypedElement)value).getType() : PhpType.EMPTY;
            // Keying by text offset keeps every assignment of a name within one file; for example,
            // assignments to 'a' at offsets 10 and 40 map "a" to two entries, 10 and 40, each with
            // its own type.
            map.computeIfAbsent(name, k -> new Int2ObjectOpenHashMap<>()).put(assignment.getTextOffset(), type);
          }
          // Calling super keeps the walk going into the value, so in $GLOBALS['a'] = $GLOBALS['b']
          // = 1 both assignments are seen.
          super.visitPhpAssignmentExpression(assignment);
        }
      });
      return map;
    };
  }

  /** The literal key of $GLOBALS['key'], or null when the element is no such access. */
  private static String getGlobalsKey(PsiElement element) {
    // The access must sit directly on a variable whose name matches GLOBALS; in $GLOBALS['a']['b']
    // = 1 the outer access has another access as its value, so it is skipped.
    if (!(element instanceof ArrayAccessExpression access) ||
        !(access.getValue() instanceof Variable variable) || !PhpLangUtil.equalsVariableNames(variable.getName(), "GLOBALS")) {
      return null;
    }
    ArrayIndex index = access.getIndex();
    // Only a string literal key counts, and its contents become the name; $GLOBALS[$name] or an
    // access without an index leaves no entry.
    return index != null && index.getValue() instanceof StringLiteralExpression literal ? literal.getContents() : null;
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<Int2ObjectMap<PhpType>> getValueExternalizer() {
    // Each map is stored as its entry count, then for each entry the offset, the number of type
    // strings and each string; read restores them in that order and rebuilds every PhpType by
    // adding the strings back.
    return new DataExternalizer<>() {
      @Override
      public void save(@NotNull DataOutput out, Int2ObjectMap<PhpType> value) throws IOException {
        out.writeInt(value.size());
        for (Int2ObjectMap.Entry<PhpType> entry : value.int2ObjectEntrySet()) {
          out.writeInt(entry.getIntKey());
          Collection<String> types = entry.getValue().getTypes();
          out.writeInt(types.size());
          for (String type : types) out.writeUTF(type);
        }
      }

      @Override
      public Int2ObjectMap<PhpType> read(@NotNull DataInput in) throws IOException {
        Int2ObjectMap<PhpType> value = new Int2ObjectOpenHashMap<>();
        // Counting down from the stored size reads exactly as many entries as save wrote, and a
        // count of zero yields an empty map.
        for (int i = in.readInt(); i > 0; i--) {
          int offset = in.readInt();
          PhpType type = new PhpType();
          for (int j = in.readInt(); j > 0; j--) type.add(in.readUTF());
          value.put(offset, type);
        }
        return value;
      }
    };
  }

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  @Override
  public int getVersion() {
    // Raising this number makes the platform rebuild the index, which is needed whenever the
    // stored layout or the indexer changes.
    return 1;
  }
}
