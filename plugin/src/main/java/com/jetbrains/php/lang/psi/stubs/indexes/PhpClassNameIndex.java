/*
 * Records, for every PHP file, the names of the classes it declares, as keys with no value. The
 * indexer's map walks the file's PSI tree with a recursive visitor and puts each visited class's
 * name into a per-file map. The void externalizer stores nothing per key, so only the presence of
 * a name in a file is kept.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.indexing.ScalarIndexExtension;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import gnu.trove.THashMap;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Map: classname -> null
 */
public class PhpClassNameIndex extends FileBasedIndexExtension<String, Void> {
    @NonNls
    public static final ID<String, Void> KEY = ID.create("php.class.name");

    private final KeyDescriptor<String> myKeyDescriptor = new EnumeratorStringDescriptor();

    @NotNull
    public DataIndexer<String, Void, FileContent> getIndexer() {
        return new DataIndexer<String, Void, FileContent>() {
            @NotNull
            public Map<String, Void> map(FileContent inputData) {
                // Two classes with the same name in one file give one key, and a file with no
                // classes gives an empty map.
                final Map<String, Void> map = new THashMap<String, Void>();
                inputData.getPsiFile().accept(new PhpRecursiveElementVisitor() {
                    @Override
                    public void visitPhpClass(PhpClass clazz) {
                        // This handler overrides the base method without calling it, so the
                        // inherited handling of a class node does not run after its name is
                        // recorded.
                        map.put(clazz.getName(), null);
                    }
                });
                return map;
            }
        };
    }

    public DataExternalizer<Void> getValueExternalizer() {
        return ScalarIndexExtension.VOID_DATA_EXTERNALIZER;
    }

    public FileBasedIndex.InputFilter getInputFilter() {
        return new FileBasedIndex.InputFilter() {
            public boolean acceptInput(final VirtualFile file) {
                return file.getFileType() == PhpFileType.INSTANCE;
            }
        };
    }


    @NotNull
    public ID<String, Void> getName() {
        return KEY;
    }

    public KeyDescriptor<String> getKeyDescriptor() {
        return myKeyDescriptor;
    }

    public boolean dependsOnFileContent() {
        return true;
    }

    /**
     * This index uses version 3, unlike the sibling indexes at 1; raising the number makes the
     * platform rebuild this index's stored data.
     */
    @Override
    public int getVersion() {
        return 3;
    }
}
