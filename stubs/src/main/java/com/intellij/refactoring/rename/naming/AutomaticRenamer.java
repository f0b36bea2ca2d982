// Stand-in for the IDE platform's AutomaticRenamer: renames elements related to a renamed one, each name changed the same way.
package com.intellij.refactoring.rename.naming;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.rename.UnresolvableCollisionUsageInfo;
import com.intellij.usageView.UsageInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AutomaticRenamer {
  protected final List<PsiNamedElement> myElements = new ArrayList<>();
  protected final Map<PsiNamedElement, String> myRenames = new LinkedHashMap<>();

  public abstract String getDialogTitle();

  public abstract String getDialogDescription();

  public abstract String entityName();

  public boolean isSelectedByDefault() {
    return false;
  }

  public boolean allowChangeSuggestedName() {
    return false;
  }

  /** The name an element is matched by; its own name by default. */
  protected String nameToCanonicalName(String name, PsiNamedElement element) {
    return name;
  }

  /** Gives each element whose name holds oldName that name with oldName replaced by newName; two file names with the same
   * extension change by what stands before it ("Foo.php" to "Bar.php" makes class Foo Bar, FooTest.php BarTest.php). */
  protected void suggestAllNames(String oldName, String newName) {
    String extension = oldName.substring(Math.max(oldName.lastIndexOf('.'), 0));
    if (oldName.lastIndexOf('.') > 0 && newName.endsWith(extension) && newName.length() > extension.length()) {
      oldName = oldName.substring(0, oldName.length() - extension.length());
      newName = newName.substring(0, newName.length() - extension.length());
    }
    for (PsiNamedElement element : myElements) {
      String name = element.getName();
      if (name != null && name.contains(oldName)) myRenames.put(element, name.replace(oldName, newName));
    }
  }

  public String getNewName(PsiNamedElement element) {
    return myRenames.get(element);
  }

  public List<PsiNamedElement> getElements() {
    return myElements;
  }

  /** Adds the references to each element that gets a new name, and records the new names in allRenames. */
  public void findUsages(List<UsageInfo> result, boolean searchInStringsAndComments, boolean searchInNonJavaFiles,
                         List<UnresolvableCollisionUsageInfo> unresolvedUsages, Map<PsiElement, String> allRenames) {
    for (Map.Entry<PsiNamedElement, String> entry : myRenames.entrySet()) {
      allRenames.put(entry.getKey(), entry.getValue());
      for (PsiReference reference : ReferencesSearch.search(entry.getKey()).findAll()) {
        result.add(new UsageInfo(reference));
      }
    }
  }
}
