package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The trait method aliases of each file ("use T { foo as bar; }"): each entry is the lower-cased
 * alias and the lower-cased name of the method it stands for, separated by a space.
 */
public class PhpAliasedTraitMethodNamesIndex extends PhpFlatCollectionIndexBase<Collection<String>> {
  @NonNls private static final ID<Boolean, Collection<String>> KEY = ID.create("php.aliased.trait.method.names");

  @Override
  protected Collection<String> collectValues(@NotNull PhpFile file) {
    Set<String> result = new HashSet<>();
    for (PhpTraitUseRule rule : PsiTreeUtil.findChildrenOfType(file, PhpTraitUseRule.class)) {
      MethodReference original = rule.getOriginalReference();
      String alias = rule.getAlias();
      if (alias != null && original != null && original.getName() != null) {
        result.add(alias.toLowerCase() + " " + original.getName().toLowerCase());
      }
    }
    return result;
  }

  @Override
  public @NotNull ID<Boolean, Collection<String>> getName() {
    return KEY;
  }

  @Override
  public @NotNull DataExternalizer<Collection<String>> getValueExternalizer() {
    return PhpFunctionsAlwaysReturningBooleanValuesIndex.EXTERNALIZER;
  }

  /** The lower-cased names of the methods that some trait use calls by the (lower-cased) alias. */
  public static @NotNull Collection<String> getAliasedMethodNames(@NotNull Project project, @NotNull String alias) {
    Set<String> result = new HashSet<>();
    processValues(KEY, (file, entries) -> {
      for (String entry : entries) {
        int space = entry.indexOf(' ');
        if (entry.substring(0, space).equals(alias)) result.add(entry.substring(space + 1));
      }
      return true;
    }, GlobalSearchScope.allScope(project));
    return result;
  }
}
