/*
 * Indexes PHP files whose top-level return statement yields a non-empty possible Rector
 * configuration type, storing that type under the single key true. getRectorConfigFiles reads
 * every stored entry in project scope and keeps only the files whose type passes
 * isRectorConfigurationType. The index therefore holds candidates, and the final check runs at
 * query time. Stored types are serialized with the same helpers as the generators-operands index.
 */
package com.jetbrains.php.rector;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.BooleanDataDescriptor;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpGeneratorsOperandsTypeIndex;
import com.jetbrains.php.rector.run.RectorRunLineMarkerContributor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class RectorConfigFilesIndex extends FileBasedIndexExtension<Boolean, PhpType> {
  private static final ID<Boolean, PhpType> KEY = ID.create("rector.config.files");
  /**
   * Both directions delegate to PhpGeneratorsOperandsTypeIndex, so the layout written by save is
   * exactly what read expects.
   */
  private static final DataExternalizer<PhpType> EXTERNALIZER = new DataExternalizer<PhpType>() {
    @Override
    public void save(@NotNull DataOutput out, PhpType value) throws IOException {
      PhpGeneratorsOperandsTypeIndex.saveType(out, value);
    }

    @Override
    public PhpType read(@NotNull DataInput in) throws IOException {
      return PhpGeneratorsOperandsTypeIndex.readType(in);
    }
  };

  @Override
  @NotNull
  public ID<Boolean, PhpType> getName() {
    return KEY;
  }

  @Override
  @NotNull
  public DataIndexer<Boolean, PhpType, FileContent> getIndexer() {
    return new DataIndexer<Boolean, PhpType, FileContent>() {
      @NotNull
      @Override
      public Map<Boolean, PhpType> map(@NotNull FileContent inputData) {
        // The cast assumes the input filter admits only files whose PSI is a PhpFile; any other
        // file would throw ClassCastException here.
        PhpFile file = (PhpFile)inputData.getPsiFile();
        // Only a return that is a direct child of the file's first PSI child is examined, so a
        // return nested inside a function or class is not considered.
        final PhpReturn returnStatement = PhpPsiUtil.getChildOfClass(file.getFirstPsiChild(), PhpReturn.class);
        final PhpType type = RectorRunLineMarkerContributor.getPossibleRectorConfigurationType(returnStatement);
        // Files with an empty type produce no entry at all, so they never appear in processValues
        // results.
        if (!type.isEmpty()) {
          return Collections.singletonMap(true, type);
        }
        return Collections.emptyMap();
      }
    };
  }

  @NotNull
  @Override
  public KeyDescriptor<Boolean> getKeyDescriptor() {
    return BooleanDataDescriptor.INSTANCE;
  }

  @NotNull
  @Override
  public DataExternalizer<PhpType> getValueExternalizer() {
    return EXTERNALIZER;
  }

  /**
   * The version must be raised whenever the indexer output or the value format changes, so that
   * stale stored data is rebuilt.
   */
  @Override
  public int getVersion() {
    return 1;
  }

  @Override
  public FileBasedIndex.@NotNull InputFilter getInputFilter() {
    return PhpConstantNameIndex.PHP_INPUT_FILTER;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  /**
   * Returns a set, which is empty when no indexed file passes the type check; the filtering runs
   * after the index traversal finishes, not inside the callback.
   */
  public static Collection<VirtualFile> getRectorConfigFiles(@NotNull Project project) {
    Map<VirtualFile, PhpType> rectorConfigs = new HashMap<>();
    FileBasedIndex.getInstance()
      .processValues(KEY, true, null, (vf, value) -> {
          rectorConfigs.put(vf, value);
          return true;
        },
        GlobalSearchScope.projectScope(project));

    return StreamEx.of(rectorConfigs.entrySet())
                   .filter(entry -> RectorRunLineMarkerContributor.isRectorConfigurationType(project, entry.getValue()))
                   .map(Map.Entry::getKey)
                   .collect(Collectors.toSet());
  }
}
