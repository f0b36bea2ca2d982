/*
 * Rebuilds the PHP use statements of a file and of each namespace in it, keeping only used, fully
 * qualified imports in sorted order. processFile commits the document and collects the kept
 * imports for each scope into a map. The returned runnable later commits again, collects the
 * scopes again, inserts fresh statements after each scope's first old one and then deletes the old
 * statements. Both phases must build identical scope keys, and the runnable's counters feed the
 * notification text, so that text is only meaningful after run.
 */
package com.jetbrains.php.codeInsight;

import com.intellij.lang.ImportOptimizer;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpImportOptimizer implements ImportOptimizer {
  /**
   * Map key for imports declared at file level, outside any namespace; namespace keys always
   * contain '#', which this key does not.
   */
  private static final String FILE = "file.php";

  /**
   * The keyword each kind prints after 'use', empty for class imports; these strings also decide
   * the sort order between kinds.
   */
  private enum PhpImportType {
    CLASS(""),
    CONSTANT("const"),
    FUNCTION("function");

    public String myKeyword;

    PhpImportType(@NotNull String keyword) {
      myKeyword = keyword;
    }

    public String getKeyword() {
      return myKeyword;
    }
  }

  public boolean supports(PsiFile file) {
    return file instanceof PhpFile;
  }

  /**
   * Returns null when the scope has no use statements, so no key is stored and run() leaves that
   * scope alone. Otherwise it lists each used declaration whose target has a fully qualified name;
   * that list may be empty.
   */
  @Nullable
  private static List<PhpImport> collectImports(@NotNull PhpPsiElement scopeForUseOperator) {
    final List<PhpUseList> useStatements = PhpCodeInsightUtil.collectSimpleImports(scopeForUseOperator);
    if (useStatements.isEmpty()) {
      return null;
    }

    final List<PhpImport> imports = new ArrayList<>();
    for (PhpUseList statement : useStatements) {
      final PhpUse[] declarations = statement.getDeclarations();
      if (declarations != null) {
        for (PhpUse declaration : declarations) {
          if (!PhpCodeInsightUtil.isUnused(declaration)) {
            PhpReference reference = declaration.getTargetReference();
            if (reference != null) {
              String fqn = reference.getFQN();
              if (fqn != null && PhpLangUtil.isFqn(fqn)) {
                final PhpImportType type = getTypeByReference(reference);
                imports.add(new PhpImport(type, fqn, declaration.getAliasName()));
              }
            }
          }
        }
      }
    }
    return imports;
  }

  private static PhpImportType getTypeByReference(@NotNull PhpReference reference) {
    if (reference instanceof FunctionReference) {
      return PhpImportType.FUNCTION;
    }
    else if (reference instanceof ConstantReference) {
      return PhpImportType.CONSTANT;
    }
    else {
      return PhpImportType.CLASS;
    }
  }

  @NotNull
  public Runnable processFile(final PsiFile file) {
    final PsiDocumentManager manager = PsiDocumentManager.getInstance(file.getProject());
    final Document document = manager.getDocument(file);
    // Committing first makes the PSI reflect pending document edits, so the collected imports
    // match the editor text.
    if (null != document) {
      manager.commitDocument(document);
    }


    final PhpFile psiFile = (PhpFile)file;
    // Keyed by FILE for file-level imports and by namespace FQN plus its position otherwise; run()
    // looks imports up by the same keys, so both must be computed identically.
    final MultiMap<String, PhpImport> newImports = new MultiMap<>();
    final List<PhpImport> newFileImports = collectImports(psiFile);
    if (newFileImports != null) {
      ContainerUtil.sort(newFileImports);
      newImports.put(FILE, newFileImports);
    }

    final List<PhpNamespace> namespaces = PhpCodeInsightUtil.collectNamespaces(psiFile);
    for (PhpNamespace namespace : namespaces) {
      final List<PhpImport> newNamespaceImports = collectImports(namespace);
      if (newNamespaceImports != null) {
        ContainerUtil.sort(newNamespaceImports);
        // The list index is appended so that two namespace blocks with the same name, at indexes 0
        // and 1, get keys ending in '#0' and '#1' instead of sharing one key.
        newImports.put(namespace.getFQN() + "#" + namespaces.indexOf(namespace), newNamespaceImports);
      }
    }

    return new ImportOptimizer.CollectingInfoRunnable() {
      private int newImportsCount = 0;
      private int oldImportsCount = 0;

      @Nullable
      public String getUserNotificationInfo() {
        // Null when no old statements were seen. For example, 3 old statements replaced by 2 new
        // ones gives "1 'use' statement(s) removed."; every other case reports the old count as
        // checked with no changes.
        return oldImportsCount == 0 ? null :
               newImportsCount < oldImportsCount ? oldImportsCount - newImportsCount + " 'use' statement(s) removed." :
               oldImportsCount + " 'use' statements checked, no changes.";
      }

      @Override
      public void run() {
        final PsiDocumentManager manager = PsiDocumentManager.getInstance(file.getProject());
        final Document document = manager.getDocument(file);
        if (null != document) {
          manager.commitDocument(document);
        }

        final List<PhpUseList> oldImports = new ArrayList<>();
        final PhpFile psiFile = (PhpFile)file;
        if (newImports.containsKey(FILE)) {
          oldImports.addAll(insertUseStatements(psiFile, newImports.get(FILE)));
        }

        // Namespaces are collected again after the file-level edit, and their indexes must line up
        // with those used in processFile for the keys to match.
        final List<PhpNamespace> namespaces = PhpCodeInsightUtil.collectNamespaces(psiFile);
        for (PhpNamespace namespace : namespaces) {
          final String fqn = namespace.getFQN() + "#" + namespaces.indexOf(namespace);
          if (newImports.containsKey(fqn)) {
            oldImports.addAll(insertUseStatements(namespace, newImports.get(fqn)));
          }
        }

        // Old statements are deleted only after all insertions, because each insertion is anchored
        // after the first old statement of its scope.
        oldImportsCount = oldImports.size();
        for (PhpUseList anImport : oldImports) {
          anImport.getParent().deleteChildRange(anImport, anImport);
        }
      }

      // Inserts nothing if the scope has no use statements. Each new statement goes directly after
      // the first old one, so the statements end up in the reverse of iteration order. The old
      // statements are returned for the caller to delete.
      public @NotNull List<PhpUseList> insertUseStatements(@NotNull PhpPsiElement scopeForUseOperator,
                                                           @NotNull Collection<PhpImport> newImports) {
        final Project project = scopeForUseOperator.getProject();
        List<PhpUseList> oldImports = PhpCodeInsightUtil.collectSimpleImports(scopeForUseOperator);
        if (oldImports.size() > 0) {
          final PhpUseList firstImport = oldImports.get(0);
          for (PhpImport anImport : newImports) {
            final PhpUseList useList = PhpPsiElementFactory.createUseStatementWithKeyword(project,
                                                                                          anImport.myType.getKeyword(),
                                                                                          anImport.getFqn(),
                                                                                          anImport.getAlias());
            firstImport.getParent().addAfter(useList, firstImport);
            newImportsCount++;
          }
        }
        return oldImports;
      }
    };
  }

  private final static class PhpImport implements Comparable<PhpImport> {
    private final PhpImportType myType;
    @NotNull private final String myFqn;
    @Nullable private final String myAlias;

    private PhpImport(@NotNull PhpImportType type, @NotNull String fqn, @Nullable String alias) {
      myType = type;
      myFqn = fqn;
      myAlias = alias;
    }

    @NotNull
    private String getFqn() {
      return myFqn;
    }

    @Nullable
    private String getAlias() {
      return myAlias;
    }

    /**
     * Comparison is reversed, so keywords sort descending (function, const, class) and FQNs
     * descend too. insertUseStatements reverses the list again, so the statements end up as class,
     * const, function, each group ascending by FQN.
     */
    public int compareTo(@NotNull PhpImport o) {
      if (o.myType != myType) {
        return o.myType.getKeyword().compareTo(myType.getKeyword());
      }
      return PhpLangUtil.compareFQN(o.getFqn(), getFqn());
    }
  }
}
