/*
 * Maps each PHP file's original class names, lowercased, to the alias names that class-alias
 * providers recognise in calls. The indexer asks `PhpClassAliasNameIndex` for the providers
 * relevant to the file. If there are none, or the PSI is not a `PhpFile`, it returns an empty map
 * without walking the tree. Otherwise a recursive visitor passes every function call and method
 * reference to the providers. Keys and values are both stored as enumerated strings.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.classAlias.PhpClassAliasProvider;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import gnu.trove.THashMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PhpClassToClassAliasIndex extends FileBasedIndexExtension<String, String> {
  public static final ID<String, String> KEY = ID.create("php.class.to.class.alias");

  @Override
  @NotNull
  public ID<String, String> getName() {
    return KEY;
  }

  @Override
  public int getVersion() {
    // The version is taken from `PhpClassAliasNameIndex`, so both alias indexes follow the same
    // provider version value.
    return PhpClassAliasNameIndex.getProvidersVersion();
  }

  @NotNull
  @Override
  public DataIndexer<String, String, FileContent> getIndexer() {
    return inputData -> {
      final List<PhpClassAliasProvider> providers = PhpClassAliasNameIndex.getRelevantProviders(inputData);
      // Checking for providers first avoids building and visiting the PSI tree for files no
      // provider cares about.
      if (!providers.isEmpty()) {
        final THashMap<String, String> map = ContainerUtil.newTroveMap();
        final PsiFile psiFile = inputData.getPsiFile();
        if (psiFile instanceof PhpFile) {
          psiFile.accept(new PhpRecursiveElementVisitor() {
            @Override
            public void visitPhpFunctionCall(FunctionReference reference) {
              process(reference);
            }

            @Override
            public void visitPhpMethodReference(MethodReference reference) {
              process(reference);
            }

            // Method references reach this method as `FunctionReference` too. The first provider
            // that claims the call ends the loop, even when it yields a null alias or original
            // name, so later providers are never asked about that call.
            private void process(FunctionReference reference) {
              for (PhpClassAliasProvider provider : providers) {
                if (provider.isClassAliasDeclaration(reference)) {
                  final String aliasFqn = provider.getAliasFqn(reference);
                  final String originalFqn = provider.getOriginalFqn(reference);
                  if (aliasFqn != null && originalFqn != null) {
                    // The original name is lowercased because PHP class names are
                    // case-insensitive, so lookups must use the lowercased name. A second alias of
                    // the same class in one file overwrites the first.
                    map.put(originalFqn.toLowerCase(), aliasFqn);
                  }
                  break;
                }
              }
            }
          });
          return map;
        }
      }

      return Collections.emptyMap();
    };
  }

  @NotNull
  @Override
  public KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @NotNull
  @Override
  public DataExternalizer<String> getValueExternalizer() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @NotNull
  @Override
  public FileBasedIndex.InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }
}
