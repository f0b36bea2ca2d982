/*
 * Records, for every PHP file, the names of the constants it declares, as keys with no value. The
 * platform runs the indexer's map on each file that passes the input filter. Map walks the file's
 * PSI tree with a recursive visitor and puts each visited constant's name into a per-file map.
 * Class and function nodes get empty handlers, so their inherited handling does not run.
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
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import gnu.trove.THashMap;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Map: constant name -> null
 */
public class PhpConstantNameIndex extends FileBasedIndexExtension<String, Void> {
    /**
     * Identifier shared with code that queries this index; it must match what getName returns.
     */
    @NonNls
    public static final ID<String, Void> KEY = ID.create("php.constant.name");

    private final KeyDescriptor<String> myKeyDescriptor = new EnumeratorStringDescriptor();

    @NotNull
    public DataIndexer<String, Void, FileContent> getIndexer() {
        return new DataIndexer<String, Void, FileContent>() {
            @NotNull
            public Map<String, Void> map(FileContent inputData) {
                // A constant name declared twice in one file becomes a single key, and a file with
                // no constants yields an empty map.
                final Map<String, Void> map = new THashMap<String, Void>();
                inputData.getPsiFile().accept(new PhpRecursiveElementVisitor() {
                    // Empty bodies here and below replace the inherited handling of classes and
                    // functions, so nothing reached only through that handling is recorded.
                    @Override
                    public void visitPhpClass(PhpClass clazz) {
                    }

                    public void visitPhpConstant(Constant constant) {
                        map.put(constant.getName(), null);
                    }

                    public void visitPhpFunction(Function function) {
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
     * Raising this number makes the platform discard and rebuild the stored data, which is needed
     * whenever map's output changes.
     */
    @Override
    public int getVersion() {
        return 1;
    }
}
