/*
 * Builds a file-based index from the lowercased full alias name to where the alias is declared:
 * the start offset of the declaring call and the original class name it aliases. It walks the PSI
 * like PhpClassAliasNameIndex and reuses that class's provider filter and provider-sum version. As
 * there, it visits only function calls and method references, and the first provider that claims a
 * call decides the result. Values are written with a custom externalizer as an int followed by a
 * modified-UTF string.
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

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PhpClassAliasToClassIndex extends FileBasedIndexExtension<String, PhpClassAliasToClassIndex.DeclarationLocation> {
  @NotNull
  public static final ID<String, DeclarationLocation> KEY = ID.create("php.class.alias.to.class");
  /**
   * Writing and reading must stay in the same order, offset first and then name. Java's writeUTF
   * throws if the encoded name exceeds 65535 bytes.
   */
  private static final DataExternalizer<DeclarationLocation> LOCATION_DATA_EXTERNALIZER = new DataExternalizer<DeclarationLocation>() {
    @Override
    public void save(@NotNull DataOutput out, DeclarationLocation value) throws IOException {
      out.writeInt(value.offset);
      out.writeUTF(value.originalFqn);
    }

    @Override
    public DeclarationLocation read(@NotNull DataInput in) throws IOException {
      return new DeclarationLocation(in.readInt(), in.readUTF());
    }
  };

  @Override
  @NotNull
  public ID<String, DeclarationLocation> getName() {
    return KEY;
  }

  @Override
  public int getVersion() {
    // Shares the provider version sum with PhpClassAliasNameIndex, so both indexes are rebuilt
    // together when a provider changes.
    return PhpClassAliasNameIndex.getProvidersVersion() + 0;
  }

  @Override
  @NotNull
  public DataIndexer<String, DeclarationLocation, FileContent> getIndexer() {
    return inputData -> {
      // The cached relevant-provider list is shared with PhpClassAliasNameIndex, so a file either
      // feeds both alias indexes or neither.
      final List<PhpClassAliasProvider> providers = PhpClassAliasNameIndex.getRelevantProviders(inputData);
      if (!providers.isEmpty()) {
        final Map<String, DeclarationLocation> map = ContainerUtil.newTroveMap();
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
                if (!provider.isClassAliasDeclaration(reference)) continue;
                // The offset is the start of the whole call or method reference, not of the alias
                // argument.
                int offset = reference.getTextRange().getStartOffset();
                String aliasFqn = provider.getAliasFqn(reference);
                String originalFqn = provider.getOriginalFqn(reference);
                if (aliasFqn != null && originalFqn != null) {
                  // Unlike the name index, this key is the full alias name lowercased. A second
                  // declaration of the same alias in one file overwrites the first, so only the
                  // later-visited one is kept.
                  map.put(aliasFqn.toLowerCase(), new DeclarationLocation(offset, originalFqn));
                }
                break;
              }
            }
          });
          return map;
        }
      }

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
  public DataExternalizer<DeclarationLocation> getValueExternalizer() {
    return LOCATION_DATA_EXTERNALIZER;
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

  /**
   * Immutable index value naming the declaring call's start offset within the file and the
   * original class name the alias stands for.
   */
  public static final class DeclarationLocation {
    public final int offset;

    @NotNull
    public final String originalFqn;

    /**
     * Created only by this class's indexer and externalizer.
     */
    private DeclarationLocation(int offset, @NotNull String originalFqn) {
      this.offset = offset;
      this.originalFqn = originalFqn;
    }

    /**
     * Equality covers both fields, so two declarations at the same offset with different original
     * names count as different values.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof DeclarationLocation)) return false;

      DeclarationLocation that = (DeclarationLocation)o;

      if (offset != that.offset) return false;
      if (!originalFqn.equals(that.originalFqn)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = offset;
      result = 31 * result + originalFqn.hashCode();
      return result;
    }
  }
}
