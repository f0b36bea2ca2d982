/*
 * Gathers what moving a PHP namespace must rewrite, using the project's PHP index and reference
 * search. findChildNamespaceDeclarations expands a namespace name into all nested names via the
 * index, then keeps at most one valid declaration per file. findUsages collects declaration usages
 * for the given namespaces, every project reference to the first one, and non-code occurrences
 * into one set. Both use getMovedFileConfiguration, which looks up a file's path in the movedFiles
 * map to attach creation info for files that are being moved.
 */
package com.jetbrains.php.refactoring.move.namespace;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.CommonProcessors;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveNamespaceUsageSearcher {
  private Project myProject;

  public PhpMoveNamespaceUsageSearcher(Project project) {
    myProject = project;
  }

  public static PhpMoveNamespaceUsageSearcher getInstance(@NotNull Project project) {
    return new PhpMoveNamespaceUsageSearcher(project);
  }

  public List<PhpNamespace> findChildNamespaceDeclarations(@NotNull PhpNamespace namespace) {
    List<String> values = new ArrayList<String>();
    // Collect the qualified names of all nested namespaces, level by level
    Queue<String> toProcess = new PriorityQueue<String>();
    // The queued parent name ends with a backslash so a child name can be appended directly: for
    // A, "A\" plus child "B" gives "A\B", which is requeued as "A\B\".
    toProcess.add(namespace.getFQN() + "\\");
    PhpIndex phpIndex = PhpIndex.getInstance(myProject);
    while (!toProcess.isEmpty()) {
      // A PriorityQueue polls the smallest string first, so names are expanded, and listed in
      // values, in lexicographic order of the queued names.
      String next = toProcess.poll();
      Collection<String> children = phpIndex.getChildNamespacesByParentName(next);
      for (String child : children) {
        String childQualifiedName = next + child;
        toProcess.add(childQualifiedName + "\\");
        values.add(childQualifiedName);
      }
    }
    // Keep only one declaration per containing file
    Set<String> containingFiles = new THashSet<String>();
    List<PhpNamespace> declarations = new ArrayList<PhpNamespace>();
    for (String value : values) {
      Collection<PhpNamespace> namespaces = phpIndex.getNamespacesByName(value);
      for (PhpNamespace phpNamespace : namespaces) {
        // add returns false for a path already seen, so a second declaration in the same file is
        // skipped; invalid declarations never claim a path.
        if (phpNamespace.isValid() && containingFiles.add(phpNamespace.getContainingFile().getVirtualFile().getPath())) {
          declarations.add(phpNamespace);
        }
      }
    }
    return declarations;
  }

  public UsageInfo[] findUsages(@NotNull Collection<PhpNamespace> namespaces,
                                @NotNull final String newNamespaceName,
                                @NotNull final Map<String, PhpFileCreationInfo> movedFiles,
                                boolean searchInStringsAndComments,
                                boolean searchForTextOccurrences) {

    final Set<UsageInfo> usages = new THashSet<UsageInfo>();
    // The collection must not be empty, or next() throws; only this first namespace is searched
    // and supplies the old name.
    PhpNamespace mainNamespace = namespaces.iterator().next();
    for (PhpNamespace namespace : namespaces) {
      PhpFileCreationInfo newFileConfiguration = getMovedFileConfiguration(namespace, movedFiles);
      usages.add(PhpMoveNamespaceUsage.createDeclarationUsage(namespace, newNamespaceName, newFileConfiguration));
    }

    // notNullize turns a null FQN into an empty string before toName is applied.
    final String oldNamespaceName = PhpLangUtil.toName(StringUtil.notNullize(mainNamespace.getFQN()));

    CommonProcessors.FindProcessor<PsiReference> finder = new CommonProcessors.FindProcessor<PsiReference>() {
      @Override
      protected boolean accept(PsiReference reference) {
        PsiElement element = reference.getElement();
        PhpFileCreationInfo newFileConfiguration = getMovedFileConfiguration(element, movedFiles);
        // The suffix is the text after the matched range, e.g. element "A\B\C" with range over
        // "A\B" yields "\C", so the new text is newNamespaceName followed by "\C".
        String suffix = element.getText().substring(reference.getRangeInElement().getEndOffset());
        String newReferenceText = PhpLangUtil.toName(newNamespaceName + suffix);
        PhpMoveNamespaceUsage usage =
          PhpMoveNamespaceUsage.createUsage(reference, oldNamespaceName, newNamespaceName, newReferenceText, newFileConfiguration);
        // createUsage may return null, and such references add nothing.
        if (usage != null) {
          usages.add(usage);
        }
        // never report a match so that all references are visited
        return false;
      }
    };

    GlobalSearchScope scope = GlobalSearchScope.projectScope(myProject);
    ReferencesSearch.SearchParameters searchParameters = new ReferencesSearch.SearchParameters(mainNamespace, scope, false);
    ReferencesSearch.search(searchParameters).forEach(finder);

    // Non-code occurrences go into the same set as the reference usages.
    PhpBaseRefactoringProcessor.findNonCodeUsages(mainNamespace, oldNamespaceName, newNamespaceName, usages, searchInStringsAndComments,
                                                  searchForTextOccurrences);

    // The set drops duplicate usages, and the array order follows the set's iteration order.
    return ContainerUtil.toArray(usages, new UsageInfo[usages.size()]);
  }

  @Nullable
  private static PhpFileCreationInfo getMovedFileConfiguration(@NotNull PsiElement element, @NotNull Map<String, PhpFileCreationInfo> movedFiles) {
    // Invalid or non-physical elements, and files without a virtual file, yield null, as does a
    // path absent from movedFiles.
    if (element.isValid() && element.isPhysical()) {
      PsiFile file = element.getContainingFile();
      VirtualFile virtualFile = file.getVirtualFile();
      return virtualFile == null ? null : movedFiles.get(virtualFile.getPath());
    }
    return null;
  }
}
