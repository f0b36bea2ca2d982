/*
 * Removes unused and unnecessary PHP 'use' declarations and rewrites the remaining ones in sorted
 * order. processFile analyses the file's top-level scope and then each namespace, filling two
 * shared lists: new use statements to insert, each paired with an anchor, and the original use
 * lists to delete. The returned runnable applies these edits later, inserting before deleting so
 * that each anchor is still in the tree when it is used. It also reports how many declarations
 * were dropped.
 */
package com.jetbrains.php.codeInsight;

import com.intellij.lang.ImportOptimizer;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpImportOptimizer implements ImportOptimizer {

  @Override
  public boolean supports(PsiFile file) {
    return file instanceof PhpFile;
  }

  @NotNull
  @Override
  public Runnable processFile(PsiFile file) {
    PhpFile phpFile = (PhpFile)file;
    List<Pair<PhpUseList, List<PhpUseList>>> toInsert = ContainerUtil.newSmartList();
    List<PhpUseList> toDelete = ContainerUtil.newSmartList();
    // Counts dropped declarations, not use statements, so a group use that loses two members adds
    // 2.
    int removed = 0;

    removed += processImports(phpFile, toInsert, toDelete);

    for (PhpNamespace namespace : PhpCodeInsightUtil.collectNamespaces(phpFile)) {
      removed += processImports(namespace, toInsert, toDelete);
    }

    final int finalRemoved = removed;
    return new CollectingInfoRunnable() {
      @NotNull
      @Override
      public String getUserNotificationInfo() {
        String message;
        // For example, 1 gives "1 'use' statement removed" and 3 gives "3 'use' statements
        // removed".
        if (finalRemoved > 0) {
          message = finalRemoved + " 'use' statement" + (finalRemoved > 1 ? "s" : "") + " removed";
        }
        else {
          // toDelete holds whole use lists, so this number counts statements rather than
          // individual declarations.
          message = toDelete.size() + " 'use' statements checked, nothing was removed";
        }

        return message;
      }

      @Override
      public void run() {
        // Commits pending document text to the PSI first, so the tree being edited matches the
        // editor text.
        commitDocument(phpFile);

        for (Pair<PhpUseList, List<PhpUseList>> pair : toInsert) {
          PsiElement anchor = pair.getFirst();
          PsiElement parent = anchor.getParent();
          // If the anchor has been detached or invalidated, that scope's new statements are not
          // inserted.
          if (parent != null && parent.isValid()) {
            for (PhpUseList useList : pair.getSecond()) {
              // Each statement lands directly before the anchor and after the one added before it,
              // so the sorted order is kept.
              parent.addBefore(useList, anchor);
            }
          }
        }

        // Runs after all insertions because the anchors are themselves among the lists deleted
        // here.
        for (PhpUseList useList : toDelete) {
          useList.delete();
        }
      }
    };
  }

  private static void commitDocument(@NotNull PsiFile file) {
    final PsiDocumentManager manager = PsiDocumentManager.getInstance(file.getProject());
    final Document document = manager.getDocument(file);
    if (document != null) {
      manager.commitDocument(document);
    }
  }

  /**
   * Filters each use list's declarations in one scope and rebuilds the survivors as new PSI
   * statements. It queues the scope's first use list as the anchor and all of the scope's use
   * lists for deletion, then returns the number of declarations dropped in this scope.
   */
  private static int processImports(@NotNull PhpPsiElement scope,
                                   @NotNull List<Pair<PhpUseList, List<PhpUseList>>> toInsert,
                                   @NotNull List<PhpUseList> toDelete) {
    final Project project = scope.getProject();
    List<PhpUseList> useLists = PhpCodeInsightUtil.collectImports(scope);

    // A scope with no imports queues nothing, so its code is left untouched.
    if (useLists.isEmpty()) return 0;

    int removed = 0;
    List<PhpImport> imports = ContainerUtil.newArrayList();

    for (final PhpUseList useList : useLists) {

      PhpUse[] declarations = useList.getDeclarations();

      List<PhpUse> usedDeclarations = ContainerUtil.filter(
        declarations,
        it -> !PhpCodeInsightUtil.isUnused(it) && !PhpCodeInsightUtil.isUnnecessary(it));
      // Example: a list with declarations A, B and C where B is unused keeps 2 and adds 1 to
      // removed.
      removed += declarations.length - usedDeclarations.size();

      // A list whose declarations were all dropped gets no replacement, but it is still deleted
      // below with the rest.
      if (usedDeclarations.isEmpty()) continue;

      // A namespace reference marks a group use such as use A\{B, C}, which is rebuilt as one
      // group statement; ordinary lists are split into one statement per declaration.
      PhpNamespaceReference namespaceReference = useList.getNamespaceReference();
      if (namespaceReference != null) {
        processGroupUseDeclarations(project, useList, usedDeclarations, namespaceReference, imports);
      }
      else {
        processUseDeclarations(project, useList, usedDeclarations, imports);
      }
    }
    // Sorts by the ordering inherited from PhpGroupUseElement, and each generated statement moves
    // with its key.
    ContainerUtil.sort(imports);
    // The first use list of the scope is the insertion point for all rebuilt statements, so the
    // imports end up where the first original one was.
    toInsert.add(Pair.create(useLists.get(0), ContainerUtil.map(imports, it -> it.useList)));
    toDelete.addAll(useLists);

    return removed;
  }

  private static void processGroupUseDeclarations(@NotNull Project project,
                                                 @NotNull PhpUseList useList,
                                                 @NotNull List<PhpUse> usedDeclarations,
                                                 @NotNull PhpNamespaceReference namespaceReference,
                                                 @NotNull List<PhpImport> imports) {
    // The keyword for the whole group comes from the use list, while each member's keyword comes
    // from its own declaration.
    String useListKeyword = PhpGroupUseElement.getKeyword(null, useList);
    String fqn = PhpLangUtil.toFQN(namespaceReference.getFullName());
    List<PhpGroupUseElement> uses = ContainerUtil.newArrayList();

    for (PhpUse declaration : usedDeclarations) {
      String name = PhpUseImpl.getReferenceText(declaration);
      String alias = declaration.getAliasName();
      String useKeyword = PhpGroupUseElement.getKeyword(declaration, null);

      uses.add(new PhpGroupUseElement(useKeyword, name, alias));
    }

    // Always true here because the caller skips lists with no used declarations; members are
    // sorted before the group statement is built.
    if (!uses.isEmpty()) {
      ContainerUtil.sort(uses);

      PhpUseList newGroupUse = PhpPsiElementFactory.createGroupUseStatementWithKeyword(project, useListKeyword, fqn, uses);
      // A group is keyed by its namespace prefix with no alias, which decides where it sorts among
      // single imports.
      imports.add(new PhpImport(useListKeyword, fqn, null, newGroupUse));
    }
  }

  private static void processUseDeclarations(@NotNull Project project, @NotNull PhpUseList useList,
                                            @NotNull List<PhpUse> usedDeclarations, @NotNull List<PhpImport> imports) {
    // Each surviving declaration becomes its own statement, keeping its keyword, fully qualified
    // name and alias.
    for (PhpUse use : usedDeclarations) {
      String keyword = PhpGroupUseElement.getKeyword(use, useList);
      String fqn = use.getFQN();
      String alias = use.getAliasName();

      PhpUseList newUseList = PhpPsiElementFactory.createUseStatementWithKeyword(project, keyword, fqn, alias);
      imports.add(new PhpImport(keyword, fqn, alias, newUseList));
    }
  }

  /**
   * Sort key of keyword, name and alias, paired with the generated use statement that it stands
   * for.
   */
  private static final class PhpImport extends PhpGroupUseElement {
    @NotNull private final PhpUseList useList;

    private PhpImport(@NotNull String keyword, @NotNull String name, @Nullable String alias, @NotNull PhpUseList useList) {
      super(keyword, name, alias);
      this.useList = useList;
    }

    @Override
    public String toString() {
      return "PhpImport{" +
             "useList=" + useList +
             "} " + super.toString();
    }
  }
}
