/*
 * Records, for every PHP file, each method name it declares together with whether that method has
 * reference parameters. The indexer's map walks the file's PSI tree with a recursive visitor.
 * Every visited method puts its name and its hasRefParams result into a per-file map, which is
 * stored with the boolean externalizer.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.BooleanDataDescriptor;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import gnu.trove.THashMap;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Map: (methodName -> value) where "value" is boolean and means "hasReferenceParameters"
 */
public class PhpMethodNameIndex extends FileBasedIndexExtension<String, Boolean> {
    @NonNls
    public static final ID<String, Boolean> KEY = ID.create("php.method.name");

    private final KeyDescriptor<String> myKeyDescriptor = new EnumeratorStringDescriptor();

    @NotNull
    public DataIndexer<String, Boolean, FileContent> getIndexer() {
        return new DataIndexer<String, Boolean, FileContent>() {
            @NotNull
            public Map<String, Boolean> map(FileContent inputData) {
                // The map is keyed by name only, so if two methods in one file share a name, say
                // one in each of two classes, the later put overwrites the earlier. The stored
                // flag is then that of the method visited last.
                final Map<String, Boolean> map = new THashMap<String, Boolean>();
                inputData.getPsiFile().accept(new PhpRecursiveElementVisitor() {
                    public void visitPhpMethod(Method method) {
                        map.put(method.getName(), method.hasRefParams());
                    }
                });
                return map;
            }
        };
    }

    /**
     * Must match the Boolean value type so that stored flags read back as written.
     */
    public DataExternalizer<Boolean> getValueExternalizer() {
        return BooleanDataDescriptor.INSTANCE;
    }

    public FileBasedIndex.InputFilter getInputFilter() {
        return new FileBasedIndex.InputFilter() {
            // Compares by identity with the single PHP file type instance, so files of any other
            // type are never indexed.
            public boolean acceptInput(final VirtualFile file) {
                return file.getFileType() == PhpFileType.INSTANCE;
            }
        };
    }


    @NotNull
    public ID<String, Boolean> getName() {
        return KEY;
    }

    public KeyDescriptor<String> getKeyDescriptor() {
        return myKeyDescriptor;
    }

    public boolean dependsOnFileContent() {
        return true;
    }

    /**
     * Raise this when map's output changes so the platform rebuilds the stored data.
     */
    @Override
    public int getVersion() {
        return 1;
    }
}
