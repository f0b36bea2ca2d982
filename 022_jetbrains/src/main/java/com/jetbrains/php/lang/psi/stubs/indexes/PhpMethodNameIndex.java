/*
 * Builds a file-based index that maps each method name to a flag telling whether that method has
 * reference parameters. For each PHP file, the indexer walks the file's top-level definitions,
 * takes only the classes, and records every method returned by getOwnMethods. The remaining
 * overrides tell the platform how to store keys and Boolean values, which files to feed in, and
 * which index ID and version to use.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.BooleanDataDescriptor;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import gnu.trove.THashMap;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpMethodNameIndex extends FileBasedIndexExtension<String, Boolean> {
    @NonNls
    public static final ID<String, Boolean> KEY = ID.create("php.method.name");

    /**
     * Stores string keys through an enumerator, so each distinct method name is saved once and
     * referred to by id.
     */
    private final KeyDescriptor<String> myKeyDescriptor = new EnumeratorStringDescriptor();

    @NotNull
    public DataIndexer<String, Boolean, FileContent> getIndexer() {
        DataIndexer<String, Boolean, FileContent> indexer = new DataIndexer<String, Boolean, FileContent>() {
            @NotNull
            public Map<String, Boolean> map(@NotNull FileContent inputData) {
                Map<String, Boolean> result = new THashMap<String, Boolean>();
                // The cast throws ClassCastException for any file whose PSI is not a PhpFile, so
                // the filter from getInputFilter decides which files can reach this line.
                Collection<PhpNamedElement> namedElements = ((PhpFile) inputData.getPsiFile()).getTopLevelDefs().values();
                for (PhpNamedElement element : namedElements) {
                    // Top-level entries that are not classes, such as functions or constants, add
                    // nothing to the index.
                    if (element instanceof PhpClass) {
                        Method[] methods = ((PhpClass) element).getOwnMethods();
                        for (Method method : methods) {
                            String name = method.getName();
                            // If two methods in one file share a name, the one put last overwrites
                            // the earlier flag, so each key holds one Boolean per file.
                            result.put(name, method.hasRefParams());
                        }
                    }
                }

                return result;
            }
        };

        return indexer;
    }

    @NotNull
    public DataExternalizer<Boolean> getValueExternalizer() {
        return BooleanDataDescriptor.INSTANCE;
    }

    @NotNull
    public FileBasedIndex.InputFilter getInputFilter() {
        return PhpConstantNameIndex.PHP_INPUT_FILTER;
    }

    public boolean dependsOnFileContent() {
        return true;
    }

    @NotNull
    public ID<String, Boolean> getName() {
        return KEY;
    }

    @NotNull
    public KeyDescriptor<String> getKeyDescriptor() {
        return myKeyDescriptor;
    }

    @Override
    public int getVersion() {
        // The platform rebuilds this index when the stored version differs from this number.
        return 2;
    }
}
