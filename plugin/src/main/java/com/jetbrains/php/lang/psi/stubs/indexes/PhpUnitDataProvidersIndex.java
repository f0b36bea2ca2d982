/*
 * Builds a file-based index over PHP files that maps each data provider method name found in a
 * test method's @dataProvider doc tag to the test methods using it, then answers reverse lookups
 * from a provider method. The indexer walks test classes, reads each of their methods' doc tags,
 * and records the test class FQN, the test method name and the class named in the tag.
 * getDataProviderUsages queries the index by the provider's bare name and resolves each stored
 * usage back to Method elements through PhpIndex. It then narrows the result by class and
 * hierarchy. The externalizer fixes the on-disk layout, and getVersion must change whenever that
 * layout or the indexer output changes so stored data is rebuilt.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.testIntegration.TestFinderHelper;
import com.intellij.util.ObjectUtils;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.DefaultFileTypeSpecificInputFilter;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keys are unqualified method names, so same-named providers in different classes share one key;
 * callers must filter the results by class, as getDataProviderUsages does.
 */
public class PhpUnitDataProvidersIndex extends FileBasedIndexExtension<String, Set<PhpUnitDataProvidersIndex.DataProviderUsage>> {
  @NonNls public static final ID<String, Set<DataProviderUsage>> KEY = ID.create("php.unit.data.providers");

  @Override
  public @NotNull ID<String, Set<DataProviderUsage>> getName() {
    return KEY;
  }

  /**
   * Maps a data provider method name to the test methods referencing it via {@code @dataProvider}.
   */
  @Override
  public @NotNull DataIndexer<String, Set<DataProviderUsage>, FileContent> getIndexer() {
    return new DataIndexer<>() {
      @Override
      public @NotNull Map<String, Set<DataProviderUsage>> map(@NotNull FileContent inputData) {
        Map<String, Set<DataProviderUsage>> map = new HashMap<>();

        for (PhpClass testClass : PhpPsiUtil.findAllClasses(inputData.getPsiFile())) {
          // Classes that the platform's test finder does not treat as tests contribute nothing to
          // the index.
          if (!TestFinderHelper.isTest(testClass)) continue;
          PhpClassImpl phpClass = ObjectUtils.tryCast(testClass, PhpClassImpl.class);
          if (phpClass == null) continue;

          // Only methods declared in this class are scanned; inherited test methods are indexed in
          // the file of the class that declares them.
          for (Method method : phpClass.getOwnMethods()) {
            PhpDocComment docComment = method.getDocComment();
            if (docComment == null) continue;

            // Each tag's first child, if it is a PhpDocRef, is resolved against the method's
            // namespace into a pair (class FQN, method name). Refs yielding an empty method name
            // are dropped, and collecting into a set merges duplicate tags.
            Set<Pair<String, String>> dataProviders = StreamEx.of(docComment.getTagElementsByName("@dataProvider"))
              .map(PhpPsiElement::getFirstPsiChild)
              .select(PhpDocRef.class)
              .map(ref -> PhpUnitUtil.getClassFqnAndMethodName(ref, method.getNamespaceName()))
              .filter(fqnAnName -> StringUtil.isNotEmpty(fqnAnName.second))
              .collect(Collectors.toSet());

            for (Pair<String, String> dataProvider : dataProviders) {
              // The key is the provider's method name alone; the class from the tag travels in the
              // value as dataProviderFqn.
              map.computeIfAbsent(dataProvider.second, c -> new HashSet<>())
                .add(new DataProviderUsage(phpClass.getFQN(), method.getName(), dataProvider.first));
            }
          }
        }

        return map;
      }
    };
  }

  /**
   * Returns an empty stream when the provider has no containing class. The search is limited to
   * project scope, and distinct() removes methods reached through more than one stored usage.
   */
  public static Stream<Method> getDataProviderUsages(@NotNull Method dataProvider) {
    String name = dataProvider.getName();
    GlobalSearchScope scope = GlobalSearchScope.projectScope(dataProvider.getProject());
    String dataProviderClassFqn = dataProvider.getContainingClass() != null ? dataProvider.getContainingClass().getFQN() : null;
    if (dataProviderClassFqn == null) return Stream.empty();

    // Returns one set for each indexed file in scope that contains the key.
    List<Set<DataProviderUsage>> usages = FileBasedIndex.getInstance().getValues(KEY, name, scope);

    // keep usages that reference the provider's class explicitly or inherit the provider unchanged
    return StreamEx.of(usages)
      .flatMap(Set::stream)
      .mapToEntry(usage -> getMethods(usage, dataProvider.getProject()))
      .flatMapValues(methods -> methods)
      .mapKeys(usage -> usage.dataProviderFqn)
      .filter(usage -> usage.getValue().getContainingClass() != null)
      .filter(usage ->
                dataProviderClassFqn.equals(usage.getKey()) || hasNonOverriddenMethodInHierarchy(usage.getValue().getContainingClass(), dataProvider))
      .values()
      .distinct();
  }

  /**
   * Several classes may share one FQN, and each is searched; classes that no longer declare the
   * method are skipped.
   */
  private static Stream<Method> getMethods(@NotNull DataProviderUsage usage, @NotNull Project project) {
    return PhpIndex.getInstance(project).getClassesByFQN(usage.classFqn).stream()
      .map(c -> c.findOwnMethodByName(usage.methodName))
      .filter(Objects::nonNull);
  }

  private static boolean hasNonOverriddenMethodInHierarchy(@NotNull PhpClass targetClass, @NotNull Method method) {
    // True only when the provider's class is the target class or a superclass of it and the target
    // class resolves the method name to this same Method instance. An override in the target class or
    // in any class between them makes the check fail.
    return PhpClassHierarchyUtils.isSuperClass(method.getContainingClass(), targetClass, true, false) &&
           targetClass.findMethodByName(method.getName()) == method;
  }

  @Override
  public @NotNull FileBasedIndex.InputFilter getInputFilter() {
    // Only PHP files are fed to the indexer.
    return new DefaultFileTypeSpecificInputFilter(PhpFileType.INSTANCE);
  }

  @Override
  public boolean dependsOnFileContent() {
    // The indexer needs the parsed PSI of each file's content.
    return true;
  }

  @Override
  public @NotNull KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @Override
  public @NotNull DataExternalizer<Set<DataProviderUsage>> getValueExternalizer() {
    return DataProviderUsageExternalizer.INSTANCE;
  }

  @Override
  public int getVersion() {
    // Must be raised whenever the indexer output or the externalizer's byte layout changes.
    return 3;
  }

  /**
   * One test method using a provider: classFqn and methodName locate it, and dataProviderFqn holds
   * the class named in the tag, or null. Record equality lets the sets merge repeats.
   */
  record DataProviderUsage(@NotNull String classFqn,
                           @NotNull String methodName,
                           @Nullable String dataProviderFqn) { }

  static class DataProviderUsageExternalizer implements DataExternalizer<Set<DataProviderUsage>> {
    public static final DataProviderUsageExternalizer INSTANCE = new DataProviderUsageExternalizer();

    @Override
    public void save(@NotNull DataOutput out, Set<DataProviderUsage> value) throws IOException {
      // The count comes first so read knows how many items follow.
      out.writeInt(value.size());
      for (DataProviderUsage item : value) {
        saveItem(out, item);
      }
    }

    @Override
    public Set<DataProviderUsage> read(@NotNull DataInput in) throws IOException {
      int size = in.readInt();
      // The set is presized with the stored count.
      HashSet<DataProviderUsage> result = new HashSet<>(size);
      for (int i = 0; i < size; i++) {
        result.add(readItem(in));
      }
      return result;
    }

    /**
     * Fields are read in the same order saveItem writes them.
     */
    private static DataProviderUsage readItem(DataInput in) throws IOException {
      String classFqn = in.readUTF();
      String methodName = in.readUTF();
      // a missing provider class is stored as an empty string
      String dataProviderFqn = StringUtil.nullize(in.readUTF());
      return new DataProviderUsage(classFqn, methodName, dataProviderFqn);
    }

    private static void saveItem(DataOutput out, DataProviderUsage value) throws IOException {
      out.writeUTF(value.classFqn);
      out.writeUTF(value.methodName);
      // Null is written as an empty string, so an empty FQN and a null one both read back as null.
      out.writeUTF(StringUtil.notNullize(value.dataProviderFqn));
    }
  }
}
