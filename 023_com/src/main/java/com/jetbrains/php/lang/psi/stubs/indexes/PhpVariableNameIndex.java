/*
 * Builds a file-based index that maps the name of each top-level variable declaration in a PHP
 * file to nothing, so a lookup only tells which files declare that name. The indexer walks the
 * file's top-level definitions map and keeps the Variable entries that report themselves as
 * declarations. All other indexing settings are fixed: string keys, empty values, the shared PHP
 * input filter and version 1.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.PsiFile;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.intellij.util.io.VoidDataExternalizer;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;

import gnu.trove.THashMap;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpVariableNameIndex extends FileBasedIndexExtension<String, Void> {
    @NonNls
    public static final ID<String, Void> KEY = ID.create("php.variable.name");

    @NotNull
    public DataIndexer<String, Void, FileContent> getIndexer() {
        return new DataIndexer<String, Void, FileContent>() {
            @NotNull
            @Override
            public Map<String, Void> map(@NotNull final FileContent inputData) {
                // Only the keys matter here, so each entry maps a variable name to null.
                Map<String, Void> result = new THashMap<String, Void>();
                final PsiFile file = inputData.getPsiFile();
                // Files that are not PhpFile produce an empty map.
                if (file instanceof PhpFile) {
                    for (PhpNamedElement element : ((PhpFile) file).getTopLevelDefs().values()) {
                        // Only declaring occurrences count, and a name declared twice becomes a
                        // single key because the map holds each key once.
                        if (element instanceof Variable && ((Variable) element).isDeclaration()) {
                            result.put(element.getName(), null);
                        }
                    }
                }
                return result;
            }
        };

    }

    @NotNull
    public DataExternalizer<Void> getValueExternalizer() {
        // Every stored value is null, so no data needs to be written for a key.
        return VoidDataExternalizer.INSTANCE;
    }


    @NotNull
    public FileBasedIndex.InputFilter getInputFilter() {
        // Reuses the constant index's filter, so both indexes see the same set of files.
        return PhpConstantNameIndex.PHP_INPUT_FILTER;
    }

    @NotNull
    @Override
    public ID<String, Void> getName() {
        return KEY;
    }

    @NotNull
    public KeyDescriptor<String> getKeyDescriptor() {
        return EnumeratorStringDescriptor.INSTANCE;
    }

    @Override
    public boolean dependsOnFileContent() {
        return true;
    }

    @Override
    public int getVersion() {
        // The platform rebuilds stored data when this number changes, so it must be raised
        // whenever the map output changes.
        return 1;
    }
}
