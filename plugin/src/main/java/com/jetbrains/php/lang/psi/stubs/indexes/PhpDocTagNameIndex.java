/*
 * Collects, for each PHP file, the distinct names of all doc tags anywhere in its PSI. It stores
 * them as one string collection under the base class's single key, using the shared FQN-collection
 * externalizer.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpFile;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Indexes, per PHP file, the names of the doc tags it uses (e.g. "@psalm-return"), under a single boolean key.
 */
public class PhpDocTagNameIndex extends PhpFlatCollectionIndexBase<Collection<String>> {
  @NonNls
  public static final ID<Boolean, Collection<String>> KEY = ID.create("php.doc.tag.names");

  @Override
  protected Collection<String> collectValues(@NotNull PhpFile file) {
    // A TreeSet drops duplicate names and keeps them sorted, so the same set of tags always yields
    // the same stored collection.
    Set<String> names = new TreeSet<>();
    for (PhpDocTag tag : PsiTreeUtil.findChildrenOfType(file, PhpDocTag.class)) {
      names.add(tag.getName());
    }
    // A file without tags returns null, so no entry is stored for it rather than an empty
    // collection.
    return names.isEmpty() ? null : names;
  }

  @Override
  public @NotNull ID<Boolean, Collection<String>> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataExternalizer<Collection<String>> getValueExternalizer() {
    return PhpFunctionsAlwaysReturningBooleanValuesIndex.EXTERNALIZER;
  }
}
