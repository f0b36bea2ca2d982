/*
 * Builds a key-only file index of the alias FQNs declared by class alias calls in PHP files. Only
 * the providers that PhpClassAliasNameIndex deems relevant to the file are consulted, and with
 * none of them the PSI is never loaded. Every function call and method reference is offered to
 * those providers in order. The first provider that claims the call decides whether a key is
 * added. The version follows the providers' version, so the index is rebuilt when they change.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.PsiFile;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.indexing.ScalarIndexExtension;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.classAlias.PhpClassAliasProvider;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import org.jetbrains.annotations.NotNull;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * File index of the full alias names that the class alias calls of each PHP file declare, as the
 * providers read them; completion matches class FQN prefixes against these keys.
 */
public class PhpClassAliasFqnIndex extends ScalarIndexExtension<String> {
  public static final ID<String, Void> KEY = ID.create("php.class.alias.fqn");

  @Override
  public @NotNull ID<String, Void> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataIndexer<String, Void, FileContent> getIndexer() {
    return inputData -> {
      Map<String, Void> map = new HashMap<>();
      List<PhpClassAliasProvider> providers = PhpClassAliasNameIndex.getRelevantProviders(inputData);
      // Skipping getPsiFile when no provider applies avoids parsing files that could yield no key,
      // and the resulting null fails the instanceof test below.
      PsiFile psiFile = providers.isEmpty() ? null : inputData.getPsiFile();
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
              if (!provider.isClassAliasDeclaration(reference)) continue;
              String aliasFqn = provider.getAliasFqn(reference);
              // An alias is kept only when the same provider also reads an original FQN, so a call
              // with only one side readable leaves no key.
              if (aliasFqn != null && provider.getOriginalFqn(reference) != null) map.put(aliasFqn, null);
              // After the first provider that claims the call, later providers are not asked, even
              // when that first one produced no alias.
              break;
            }
          }
        });
      }
      return map;
    };
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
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
    // Adding one to the providers' version ties this index's version to theirs, so a change on
    // either side forces a rebuild.
    return PhpClassAliasNameIndex.getProvidersVersion() + 1;
  }
}
