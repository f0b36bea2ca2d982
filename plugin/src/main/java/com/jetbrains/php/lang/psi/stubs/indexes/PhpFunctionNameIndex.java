/*
 * Records, for every PHP file, each function name it declares together with whether that function
 * has reference parameters. The indexer's map walks the file's PSI tree with a recursive visitor.
 * It puts each visited function's name and hasRefParams result into a per-file map, which is
 * stored via the boolean externalizer. Class nodes get an empty handler, so the inherited handling
 * of classes does not run.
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
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import gnu.trove.THashMap;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Map: (functionName -> value) where "value" is boolean and means "hasReferenceParameters"
 */
public class PhpFunctionNameIndex extends FileBasedIndexExtension<String, Boolean> {
    @NonNls
    public static final ID<String, Boolean> KEY = ID.create("php.function.name");

    private final KeyDescriptor<String> myKeyDescriptor = new EnumeratorStringDescriptor();

    @NotNull
    public DataIndexer<String, Boolean, FileContent> getIndexer() {
        return new DataIndexer<String, Boolean, FileContent>() {
            @NotNull
            public Map<String, Boolean> map(FileContent inputData) {
                // The map is keyed by name only, so if one file declares a name twice, the later
                // put overwrites the earlier. The stored flag is then that of the function visited
                // last.
                final Map<String, Boolean> map = new THashMap<String, Boolean>();
                inputData.getPsiFile().accept(new PhpRecursiveElementVisitor() {
                    // Empty body: the inherited handling of class nodes is skipped, so nothing
                    // reached only through it is recorded here.
                    @Override
                    public void visitPhpClass(PhpClass clazz) {
                    }

                    public void visitPhpFunction(Function function) {
                        map.put(function.getName(), function.hasRefParams());
                    }
                });
                return map;
            }
        };
    }

    public DataExternalizer<Boolean> getValueExternalizer() {
        return BooleanDataDescriptor.INSTANCE;
    }

    public FileBasedIndex.InputFilter getInputFilter() {
        return new FileBasedIndex.InputFilter() {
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
