/*
 * Rewrites PHP use statements in two phases: processFile reads, and the Runnable it returns edits.
 * Reading commits the document, then for the file scope and each namespace gathers the used, fully
 * qualified imports, sorts them and stores them under FILE or "index:FQN". The Runnable commits
 * again, re-collects namespaces, and finds each stored scope by its key. It inserts fresh
 * statements after that scope's first existing use list, then deletes all original lists once
 * every scope is done, so unused declarations vanish and the rest come out ordered.
 */
package com.jetbrains.php.codeInsight;

import com.intellij.lang.ImportOptimizer;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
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
   * Key for the file-level scope in the import map; namespaces are keyed by their position and FQN.
   */
  private static final String FILE = "file.php";

  @Override
  public boolean supports(PsiFile file) {
    return file instanceof PhpFile;
  }

  @Nullable
  private static List<PhpImport> collectImports(@NotNull PhpPsiElement scopeForUseOperator) {
    List<PhpUseList> useStatements = PhpCodeInsightUtil.collectImports(scopeForUseOperator);
    // A scope without use lists gets no map entry, so the Runnable leaves it untouched; all-unused
    // declarations give an empty list instead.
    if (useStatements.isEmpty()) {
      return null;
    }

    List<PhpImport> imports = new ArrayList<>();
    for (PhpUseList statement : useStatements) {
      PhpUse[] declarations = statement.getDeclarations();
      if (declarations == null) {
        continue;
      }

      for (PhpUse declaration : declarations) {
        // Skipped declarations are not re-created, so they disappear when the old lists are
        // deleted.
        if (!PhpCodeInsightUtil.isUnused(declaration)) {
          PhpReference reference = declaration.getTargetReference();
          if (reference != null) {
            String fqn = reference.getFQN();
            // Only references with a fully qualified name are kept in the rebuilt statements.
            if (fqn != null && PhpLangUtil.isFqn(fqn)) {
              PhpImportType type = getTypeByReference(reference);
              // The alias is carried over, so "use A\B as C" keeps its alias.
              imports.add(new PhpImport(type, fqn, declaration.getAliasName()));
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
    return PhpImportType.CLASS;
  }

  @NotNull
  @Override
  public Runnable processFile(final PsiFile file) {

    final PsiDocumentManager manager = PsiDocumentManager.getInstance(file.getProject());
    Document document = manager.getDocument(file);
    if (document != null) {
      // Commit first so the PSI matches the current document text.
      manager.commitDocument(document);
    }

    final PhpFile psiFile = (PhpFile)file;
    //container for new imports in all scopes
    final MultiMap<String, PhpImport> newImports = new MultiMap<>();

    List<PhpImport> newFileImports = collectImports(psiFile);
    if (newFileImports != null) {
      ContainerUtil.sort(newFileImports);
      newImports.put(FILE, newFileImports);
    }

    List<PhpNamespace> namespaces = PhpCodeInsightUtil.collectNamespaces(psiFile);

    for (PhpNamespace namespace : namespaces) {
      List<PhpImport> newNamespaceImports = collectImports(namespace);
      if (newNamespaceImports != null) {
        ContainerUtil.sort(newNamespaceImports);
        // Example: the second namespace block "\App" is keyed "1:\App"; the index keeps same-named
        // blocks apart.
        newImports.put(namespaces.indexOf(namespace) + ":" + namespace.getFQN(), newNamespaceImports);
      }
    }

    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // Commit again and re-collect namespaces, because the PSI may have changed since
        // collection. Scopes are matched by position and FQN key, not by element identity.
        final PsiDocumentManager manager = PsiDocumentManager.getInstance(file.getProject());
        Document document = manager.getDocument(file);
        if (document != null) {
          manager.commitDocument(document);
        }

        List<PhpUseList> oldImports = new ArrayList<>();

        PhpFile psiFile = (PhpFile)file;
        if (newImports.containsKey(FILE)) {
          oldImports.addAll(insertUseStatements(psiFile, newImports.get(FILE)));
        }

        List<PhpNamespace> namespaces = PhpCodeInsightUtil.collectNamespaces(psiFile);

        for (PhpNamespace namespace : namespaces) {
          // Keys are rebuilt as during collection, so a scope matches only if its position and
          // name are unchanged.
          String key = namespaces.indexOf(namespace) + ":" + namespace.getFQN();
          if (newImports.containsKey(key)) {
            oldImports.addAll(insertUseStatements(namespace, newImports.get(key)));
          }
        }

        // Deletion waits until every insertion is done because insertions anchor on the first old
        // list of each scope.
        for (PhpUseList anImport : oldImports) {
          PsiElement parent = anImport.getParent();
          // A range from a list to itself removes just that one use list.
          parent.deleteChildRange(anImport, anImport);
        }
      }
    };

    return runnable;
  }


  @NotNull
  public static List<PhpUseList> insertUseStatements(@NotNull PhpPsiElement scopeForUseOperator,
                                                     @NotNull Collection<PhpImport> newImports) {
    Project project = scopeForUseOperator.getProject();
    List<PhpUseList> oldImports = PhpCodeInsightUtil.collectImports(scopeForUseOperator);

    // With no existing use list there is no anchor, so nothing is inserted.
    if (oldImports.size() > 0) {
      PhpUseList firstImport = oldImports.get(0);
      for (PhpImport anImport : newImports) {
        PhpUseList useList = PhpPsiElementFactory
          .createUseStatementWithKeyword(project, anImport.myType.getKeyword(), anImport.getFqn(),
                                         anImport.getAlias());
        PsiElement parent = firstImport.getParent();
        // Every statement goes directly after the same anchor, so later ones land above earlier
        // ones, reversing the iteration order.
        parent.addAfter(useList, firstImport);
      }
    }

    // The returned lists include the anchor; the caller deletes them after inserting.
    return oldImports;
  }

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

  private static final class PhpImport implements Comparable<PhpImport> {
    private final PhpImportType myType;
    @NotNull
    private final String myFqn;
    @Nullable
    private final String myAlias;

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
     * Compares in reverse (argument against this), so sorting is descending, and the reversed
     * insertion makes the file ascending. Example: keywords "", "const", "function" sort as
     * function, const, class and appear as class, const, function imports; same-type A\C, A\B
     * appear as A\B, A\C.
     */
    @Override
    public int compareTo(@NotNull PhpImport o) {
      if (o.myType != myType) {
        return o.myType.getKeyword().compareTo(myType.getKeyword());
      }
      else {
        return PhpLangUtil.compareFQN(o.getFqn(), getFqn());
      }
    }
  }
}
