/*
 * Adds a PHP use statement for a fully qualified name to a file or namespace scope. When the
 * language level allows grouped use, it first tries to merge the name into an existing group whose
 * prefix matches. Otherwise it builds a standalone use list and places it by name among the
 * existing imports. With no imports, it places the list at the start of the scope's group
 * statement, skipping leading global, HTML and doc comment elements through findPlaceToInsert and
 * InsertPlace.
 */
package com.jetbrains.php.refactoring;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAliasImporter {

  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.refactoring.PhpAliasImporter");

  public static void insertUseStatement(@NotNull String fqn, @NotNull PhpPsiElement scopeForUseOperator) {
    insertUseStatementWithKeyword(null, fqn, null, scopeForUseOperator);
  }

  public static void insertUseStatement(@NotNull String fqn, @Nullable String alias, @NotNull PhpPsiElement scopeForUseOperator) {
    insertUseStatementWithKeyword(null, fqn, alias, scopeForUseOperator);
  }

  public static void insertUseStatementWithKeyword(@Nullable String keyword,
                                                   @NotNull String fqn,
                                                   @Nullable String alias,
                                                   @NotNull PhpPsiElement scopeForUseOperator) {
    Project project = scopeForUseOperator.getProject();
    // Merging into a grouped use replaces that group in place, so nothing more is inserted when it
    // succeeds.
    boolean result = insertInGroupUse(project, keyword, fqn, alias, scopeForUseOperator);
    if (result) return;

    final PhpUseList useList = PhpPsiElementFactory.createUseStatementWithKeyword(project, keyword, fqn, alias);

    // Only the first declaration of each list is compared, so sorted order is kept when the
    // existing lists are sorted by their first name. For example, with lists \A\B and \C\D, a new
    // \B\X sorts after \A\B and before \C\D, so it lands before \C\D.
    final List<PhpUseList> imports = PhpCodeInsightUtil.collectImports(scopeForUseOperator);
    for (final PhpUseList anImport : imports) {
      final PhpUse[] declarations = anImport.getDeclarations();
      if (!ArrayUtil.isEmpty(declarations)) {
        final PhpUse declaration = declarations[0];
        final PhpReference reference = declaration.getTargetReference();
        // A list whose first declaration has no target reference cannot be ordered and is passed
        // over.
        if (reference == null) continue;

        final String importedFqn = reference.getFQN();
        if (importedFqn != null && PhpLangUtil.compareFQN(fqn, importedFqn) < 0) {
          anImport.getParent().addBefore(useList, anImport);
          return;
        }
      }
    }

    // all existing use statements sort before the new one, so append after the last
    if (imports.size() > 0) {
      final PhpUseList anImport = imports.get(imports.size() - 1);
      anImport.getParent().addAfter(useList, anImport);
      return;
    }

    // With no imports yet, the scope must contain a group statement to hold the new list.
    final GroupStatement groupStatement = PsiTreeUtil.findChildOfType(scopeForUseOperator, GroupStatement.class);
    LOG.assertTrue(groupStatement != null);

    // This case covers a namespace scope that contains a semicolon token and whose group statement
    // opens with a brace. The whole group statement becomes the anchor, and the new list goes into
    // the namespace ahead of it.
    if (scopeForUseOperator instanceof PhpNamespace &&
        PhpPsiUtil.getChildOfType(scopeForUseOperator, PhpTokenTypes.opSEMICOLON) != null &&
        PhpPsiUtil.isOfType(groupStatement.getFirstChild(), PhpTokenTypes.chLBRACE)) {
      findPlaceToInsert(scopeForUseOperator, groupStatement).insert(useList, scopeForUseOperator);
      return;
    }

    final PhpPsiElement firstChild = groupStatement.getFirstPsiChild();
    if (firstChild == null) {
      // With an empty group statement, the new list is added together with the sibling that
      // precedes it in the factory-built tree.
      groupStatement.addRange(useList.getPrevSibling(), useList);
    }
    else {
      findPlaceToInsert(scopeForUseOperator, firstChild).insert(useList, groupStatement);
    }
  }

  /**
   * Returns true only if a grouped use was rewritten. Each group list whose keyword matches is
   * keyed by its namespace FQN, with a null keyword counted as empty, and a later list with the
   * same namespace overwrites an earlier one. The longest key that starts the given fqn wins. The
   * group is then rebuilt with the remainder of fqn inserted before the first existing entry that
   * sorts after it, keeping the existing aliases.
   */
  private static boolean insertInGroupUse(@NotNull Project project,
                                          @Nullable String keyword,
                                          @NotNull String fqn,
                                          @Nullable String alias,
                                          @NotNull PhpPsiElement scopeForUseOperator) {
    if (PhpProjectConfigurationFacade.getInstance(project).getLanguageLevel().hasFeature(PhpLanguageFeature.GROUPED_USE)) {
      List<PhpUseList> imports = PhpCodeInsightUtil.collectImports(scopeForUseOperator);
      Map<String, PhpUseList> fqnToGroupUse = ContainerUtil.newHashMap();
      for (PhpUseList useList : imports) {
        PhpNamespaceReference namespaceReference = useList.getNamespaceReference();
        if (namespaceReference != null && PhpGroupUseElement.getKeyword(null, useList).equals(StringUtil.notNullize(keyword))) {
          fqnToGroupUse.put(PhpLangUtil.toFQN(namespaceReference.getFullName()), useList);
        }
      }
      String parentFqn = null;
      for (String currentFqn : fqnToGroupUse.keySet()) {
        // StringUtil.length(null) is 0, so the first matching prefix always beats the initial
        // null. For example, between prefixes \A and \A\B for \A\B\C, the longer \A\B is kept.
        if (fqn.startsWith(currentFqn) && currentFqn.length() > StringUtil.length(parentFqn)) {
          parentFqn = currentFqn;
        }
      }
      if (parentFqn != null) {
        PhpUseList useList = fqnToGroupUse.get(parentFqn);
        List<PhpGroupUseElement> uses = ContainerUtil.newArrayList();
        String newName = fqn.substring(parentFqn.length());
        boolean added = false;
        for (PhpUse use : useList.getDeclarations()) {
          String name = PhpUseImpl.getReferenceText(use);
          if (!added && PhpLangUtil.compareFQN(PhpLangUtil.toFQN(name), PhpLangUtil.toFQN(newName)) > 0) {
            // The flag stays true after the first insertion, so the new name is added only once
            // even when later entries also sort after it.
            added = uses.add(new PhpGroupUseElement(null, newName, alias));
          }
          uses.add(new PhpGroupUseElement(null, name, use.getAliasName()));
        }
        // If no existing entry sorts after the new name, it goes at the end of the group.
        if (!added) {
          uses.add(new PhpGroupUseElement(null, newName, alias));
        }
        useList.replace(PhpPsiElementFactory.createGroupUseStatementWithKeyword(project, keyword, parentFqn, uses));
        return true;
      }
    }
    return false;
  }

  @NotNull
  private static InsertPlace findPlaceToInsert(@NotNull PhpPsiElement scopeForUseOperator, @NotNull PhpPsiElement firstChild) {
    PhpPsiElement anchor = firstChild;

    if (PhpPsiUtil.isOfType(anchor, PhpElementTypes.GLOBAL)) {
      final PhpPsiElement next = anchor.getNextPsiSibling();
      if (next == null) {
        return new InsertPlace(anchor, InsertPlace.InsertElementType.AFTER);
      }
      anchor = next;
    }
    if (PhpPsiUtil.isOfType(anchor, PhpElementTypes.HTML)) {
      final PhpPsiElement next = anchor.getNextPsiSibling();
      if (next == null) {
        return new InsertPlace(anchor, InsertPlace.InsertElementType.AFTER);
      }
      anchor = next;
    }
    if (anchor instanceof PhpDocComment && scopeForUseOperator instanceof PhpFile) {
      final PhpPsiElement next = anchor.getNextPsiSibling();
      if (PhpPsiUtil.isOfType(next, PhpElementTypes.HTML)) {
        return new InsertPlace(anchor, InsertPlace.InsertElementType.AFTER);
      }
      return new InsertPlace(next, InsertPlace.InsertElementType.BEFORE);
    }
    return new InsertPlace(anchor, InsertPlace.InsertElementType.BEFORE);
  }

  /**
   * Pairs an anchor element with a direction, so callers can insert relative to it without knowing
   * which case chose it.
   */
  private static class InsertPlace {
    private PsiElement myAnchor;

    private enum InsertElementType {
      BEFORE,
      AFTER
    }

    private InsertElementType myDirection;

    private InsertPlace(PsiElement anchor, InsertElementType direction) {
      myAnchor = anchor;
      myDirection = direction;
    }

    /**
     * When inserting before a named element that has a doc comment, the list goes into the
     * comment's parent ahead of the comment, so the comment stays next to the element it
     * documents. Both range insertions also carry the element's preceding sibling along with it.
     */
    public PsiElement insert(@NotNull PsiElement element, @NotNull PsiElement parent) {
      if (myDirection == InsertElementType.BEFORE) {
        PhpDocComment comment = null;
        if (myAnchor instanceof PhpNamedElement && (comment = ((PhpNamedElement)myAnchor).getDocComment()) != null) {
          return comment.getParent().addRangeBefore(element.getPrevSibling(), element, comment);
        }
        else {
          return parent.addBefore(element, myAnchor);
        }
      }
      else {
        return parent.addRangeAfter(element.getPrevSibling(), element, myAnchor);
      }
    }
  }

}
