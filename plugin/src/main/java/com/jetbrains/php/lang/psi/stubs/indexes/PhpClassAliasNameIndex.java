/*
 * Builds a file-based index from the lowercased short name of a class alias to the set of full
 * alias names declared under that short name in a file. Before any parsing, getRelevantProviders
 * keeps only the alias providers whose search string appears in the file text. The PSI is then
 * walked, and each function call or method reference is offered to those providers. The first
 * provider that recognises a declaration supplies the alias and original names. The version and
 * the provider filter are package-level so that PhpClassAliasToClassIndex can share them.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.SmartHashSet;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.classAlias.PhpClassAliasProvider;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class PhpClassAliasNameIndex extends FileBasedIndexExtension<String, Set<String>> {
  @NotNull
  public static final ID<String, Set<String>> KEY = ID.create("php.class.alias.name");

  @Override
  @NotNull
  public ID<String, Set<String>> getName() {
    return KEY;
  }

  @Override
  public int getVersion() {
    // The version is the sum of all provider versions, so changing any provider's version changes
    // this index's version and forces a rebuild.
    return getProvidersVersion() + 0;
  }

  @Override
  @NotNull
  public DataIndexer<String, Set<String>, FileContent> getIndexer() {
    return inputData -> {
      final List<PhpClassAliasProvider> providers = getRelevantProviders(inputData);
      // Returning early when no provider's search string occurs skips PSI loading for most files.
      if (!providers.isEmpty()) {
        // A set multimap collapses duplicate alias names, so the same alias declared twice under
        // one key is stored once.
        final Multimap<String, String> map = Multimaps.newSetMultimap(ContainerUtil.newTroveMap(), SmartHashSet::new);
        PsiFile psiFile = inputData.getPsiFile();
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

            private void process(FunctionReference reference) {
              for (PhpClassAliasProvider provider : providers) {
                // Providers are tried in array order, and only the first that claims the call is
                // used. The break below stops the loop even when that provider yields a null name.
                if (!provider.isClassAliasDeclaration(reference)) continue;
                String aliasFqn = provider.getAliasFqn(reference);
                String originalFqn = provider.getOriginalFqn(reference);
                // The original name is not stored here, but the declaration is indexed only when
                // both names resolve.
                if (aliasFqn != null && originalFqn != null) {
                  // Keys are lowercased, so callers must lowercase the short name they query.
                  map.put(PhpLangUtil.toShortName(aliasFqn).toLowerCase(), aliasFqn);
                }
                break;
              }
            }
          });
          //noinspection unchecked
          return (Map<String, Set<String>>)(Map)map.asMap();
        }
      }

      // Reached when no provider matched the text or the file is not a PhpFile.
      return Collections.emptyMap();
    };
  }

  @Override
  @NotNull
  public KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  @NotNull
  public DataExternalizer<Set<String>> getValueExternalizer() {
    return StringSetDataExternalizer.INSTANCE;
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

  static int getProvidersVersion() {
    return Arrays.stream(PhpClassAliasProvider.PROVIDERS).mapToInt(PhpClassAliasProvider::getVersion).sum();
  }

  @NotNull
  static List<PhpClassAliasProvider> getRelevantProviders(@NotNull FileContent inputData) {
    // The filtered list is cached on the FileContent and invalidated with its file, so both alias
    // indexes reuse one text scan for the same input.
    return CachedValuesManager.getManager(inputData.getProject()).getCachedValue(inputData, () -> {
      CharSequence text = inputData.getContentAsText();
      List<PhpClassAliasProvider> providers = StreamEx.of(PhpClassAliasProvider.PROVIDERS)
        .filter(e -> StringUtil.contains(text, e.getSearchString())).toList();
      return new CachedValueProvider.Result<>(providers, inputData.getFile());
    });
  }
}
