/*
 * Gathers the class references reported through the extractor's two processReference callbacks and
 * later turns them into use statements in a target scope. Plain references are kept as fully
 * qualified names and aliased ones as alias-to-name entries; the import methods read both maps
 * once collection is done. The conflict-resolving variant first compares them with the names the
 * scope already binds and picks a numbered alias for each clash. A second extractor then rewrites
 * the matching references in the moved elements, and the collected maps are updated so the import
 * step adds the aliased use statements.
 */
package com.jetbrains.php.refactoring;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects class references in scope
 */
public class PhpClassReferenceCollector extends PhpClassReferenceExtractor {

  /**
   * Fully qualified names of references used without an alias; each is imported under its short
   * name.
   */
  private Set<String> myClassReferences = new THashSet<String>();
  /**
   * Alias mapped to the fully qualified name it stands for; a later report for the same alias
   * replaces the earlier one.
   */
  private Map<String, String> myAliasedReferences = new THashMap<String, String>();

  /**
   * Creates use statements for found class references
   */
  public void importReferences(@NotNull PhpPsiElement scopeHolder) {
    Map<String, String> aliases = getAliasesInScope(scopeHolder);
    importReferences(scopeHolder, aliases);
  }

  private void importReferences(@NotNull PhpPsiElement scopeHolder, @NotNull Map<String, String> aliases) {
    for (String reference : myClassReferences) {
      String name = PhpLangUtil.toShortName(reference);
      // A plain reference is imported under its short name, so that short name is what gets
      // checked against the names the scope already binds.
      if (shouldImport(scopeHolder, name, reference, aliases.keySet())) {
        PhpCodeEditUtil.insertUseStatement(reference, scopeHolder);
      }
    }

    for (Map.Entry<String, String> entry : myAliasedReferences.entrySet()) {
      if (shouldImport(scopeHolder, entry.getKey(), entry.getValue(), aliases.keySet())) {
        PhpCodeEditUtil.insertUseStatement(entry.getValue(), entry.getKey(), scopeHolder);
      }
    }
  }

  /**
   * Order matters here. Conflicts are resolved and the collector's maps updated before
   * importReferences runs, so clashing references are imported under their new aliases instead of
   * being skipped as already taken.
   */
  public void importReferencesWithConflictResolve(@NotNull PhpPsiElement scopeHolder, @NotNull List<PsiElement> movedElements) {
    Map<String, String> aliases = getAliasesInScope(scopeHolder);
    ClassReferenceConflictResolver conflictResolver = getConflictResolver(scopeHolder, aliases);
    if (conflictResolver.hasConflicts()) {
      conflictResolver.resolveConflicts(movedElements, this);
    }
    importReferences(scopeHolder, aliases);
  }

  @Override
  protected void processReference(@NotNull String name, @NotNull String reference, @NotNull PsiElement element) {
    myAliasedReferences.put(name, reference);
  }

  @Override
  protected void processReference(@NotNull String reference, @NotNull PsiElement element) {
    myClassReferences.add(reference);
  }

  private static boolean shouldImport(@NotNull PhpPsiElement scopeHolder, @NotNull String name, @NotNull String fqn, @NotNull Set<String> alreadyImported) {
    // Skips a reference in the scope's own namespace, one whose name the scope already binds, and
    // a global class referenced by bare name in the root namespace.
    return !PhpCodeInsightUtil.isSameNamespace(scopeHolder, fqn)
           && !alreadyImported.contains(name)
           && !isNonCompoundUseName(scopeHolder, fqn, name);
  }

  public static boolean isNonCompoundUseName(@NotNull PhpPsiElement scopeHolder, @NotNull String fqn, @NotNull String name) {
    // Only a namespace scope whose name is the root \ can yield true; any other scope gets an
    // empty name. It holds when fqn equals \ followed by name.
    String currentNamespaceName = scopeHolder instanceof PhpNamespace ? ((PhpNamespace)scopeHolder).getFQN() : "";
    return "\\".equals(currentNamespaceName) && PhpLangUtil.equalsClassNames(fqn, PhpLangUtil.toFQN(name));
  }

  @Nullable
  public String conflicts(@NotNull String name, @NotNull String reference) {
    // Returns the collected FQN that already occupies name when it differs from reference. Aliases
    // are checked first; then, unless reference itself is collected plainly, plain references are
    // checked by short name.
    if (myAliasedReferences.containsKey(name) && !myAliasedReferences.get(name).equals(reference)) {
      return myAliasedReferences.get(name);
    }

    // Example: the scope has use A\Foo and the collector holds plain B\Foo. conflicts("Foo",
    // "A\Foo") finds no alias and sees A\Foo is not collected. B\Foo has short name Foo, so B\Foo
    // is returned.
    if (!myClassReferences.contains(reference)) {
      for (String classReference : myClassReferences) {
        if (PhpLangUtil.equalsClassNames(PhpLangUtil.toShortName(classReference), name)) {
          return classReference;
        }
      }
    }

    return null;
  }

  public void updateReference(@NotNull String name, @NotNull String oldName, @NotNull String reference) {
    // If oldName was the reference's own short name, the reference was tracked as plain; otherwise
    // it sat under oldName in the alias map. Either entry is removed and the reference is re-added
    // under the new alias. Continuing the example, updateReference("Foo0", "Foo", "B\Foo") drops
    // B\Foo from the plain set and maps Foo0 to B\Foo.
    String originalName = PhpLangUtil.toShortName(reference);
    if (PhpLangUtil.equalsClassNames(originalName, oldName)) {
      myClassReferences.remove(reference);
    }
    else {
      myAliasedReferences.remove(oldName);
    }
    myAliasedReferences.put(name, reference);
  }

  public ClassReferenceConflictResolver getConflictResolver(@NotNull PhpPsiElement scopeHolder, @NotNull Map<String, String> aliases) {
    ClassReferenceConflictResolver conflictResolver = new ClassReferenceConflictResolver(scopeHolder.getProject());
    // Each name the scope already binds is checked against the collected references. A clash
    // yields a rename of the collected reference, not of the existing import.
    for (Map.Entry<String, String> entry : aliases.entrySet()) {
      String name = entry.getKey();
      String reference = entry.getValue();
      String originalReference = conflicts(name, reference);
      if (originalReference != null) {
        String newName = suggestName(name, reference, aliases.keySet());
        conflictResolver.addRenameInfo(new CollisionRenameInfo(originalReference, name, newName));
      }
    }
    return conflictResolver;
  }

  private static Map<String, String> getAliasesInScope(@NotNull PhpPsiElement scopeHolder) {
    final Map<String, String> aliases = new THashMap<String, String>();
    // Names bound in the scope: use declarations map their name to the original FQN, and classes
    // visited in the scope, including those in group statements, map to their own FQN. A later
    // entry with the same name overwrites an earlier one.
    List<PhpUseList> lists = PhpCodeInsightUtil.collectImports(scopeHolder);
    for (PhpUseList list : lists) {
      PhpUse[] declarations = list.getDeclarations();
      if (declarations == null) {
        continue;
      }
      for (PhpUse declaration : declarations) {
        String original = declaration.getOriginal();
        String name = declaration.getName();
        aliases.put(name, original);
      }
    }

    scopeHolder.acceptChildren(new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        aliases.put(clazz.getName(), clazz.getFQN());
      }

      @Override
      public void visitPhpGroupStatement(GroupStatement groupStatement) {
        groupStatement.acceptChildren(this);
      }
    });
    return aliases;
  }

  @NotNull
  private String suggestName(@NotNull String name, @NotNull String reference, @NotNull Set<String> names) {
    // Appends a counter starting at 0, so the first candidate for Foo is Foo0. A candidate is
    // passed over while the scope binds it or another collected reference already holds it.
    int index = 0;
    while (names.contains(name + index) || conflicts(name + index, reference) != null) {
      ++index;
    }
    return name + index;
  }

  /**
   * One clash: the collected FQN to rename, the name it clashed on, and the numbered alias chosen
   * for it.
   */
  private static class CollisionRenameInfo {
    public String reference;
    public String originalName;
    public String newName;

    private CollisionRenameInfo(String reference, String originalName, String newName) {
      this.reference = reference;
      this.originalName = originalName;
      this.newName = newName;
    }
  }

  /**
   * Second extractor run over the moved elements. Each reported reference whose name matches a
   * clash is recorded under the new alias and later replaced in place.
   */
  private static class ClassReferenceConflictResolver extends PhpClassReferenceExtractor {

    private Project myProject;
    private List<CollisionRenameInfo> myRenameInfos;
    /**
     * New alias mapped to every element that must be rewritten to it.
     */
    private MultiMap<String, PsiElement> myReferencesToRename;

    private ClassReferenceConflictResolver(Project project) {
      myProject = project;
      myRenameInfos = new ArrayList<CollisionRenameInfo>();
      myReferencesToRename = new MultiMap<String, PsiElement>();
    }

    public void addRenameInfo(@NotNull CollisionRenameInfo info) {
      myRenameInfos.add(info);
    }

    @Override
    protected void processReference(@NotNull String name, @NotNull String reference, @NotNull PsiElement element) {
      renameReference(name, element);
    }

    @Override
    protected void processReference(@NotNull String reference, @NotNull PsiElement element) {
      // A plain reference is matched by its short name, an aliased one by its alias.
      renameReference(PhpLangUtil.toShortName(reference), element);
    }

    private void renameReference(@NotNull String name, @NotNull PsiElement element) {
      for (CollisionRenameInfo info : myRenameInfos) {
        if (PhpLangUtil.equalsClassNames(name, info.originalName)) {
          myReferencesToRename.putValue(info.newName, element);
        }
      }
    }

    public boolean hasConflicts() {
      return !myRenameInfos.isEmpty();
    }

    public void resolveConflicts(@NotNull List<PsiElement> movedMembers, @NotNull PhpClassReferenceCollector referenceCollector) {
      if (hasConflicts()) {
        for (PsiElement member : movedMembers) {
          // A field or constant declaration is processed through its Field child only when it has
          // exactly one. Declarations with none or several are skipped.
          if (PhpPsiUtil.isOfType(member, PhpElementTypes.CLASS_FIELDS) ||
              PhpPsiUtil.isOfType(member, PhpElementTypes.CLASS_CONSTANTS)) {
            List<Field> childFields = PhpPsiUtil.getChildren(member, Field.INSTANCEOF);
            if (childFields != null && childFields.size() == 1) {
              processElement(childFields.get(0));
            }
          }
          else {
            processElement(member);
          }
        }
      }
      for (String newName : myReferencesToRename.keySet()) {
        // One ClassReference is built per new alias and used for each element recorded under it.
        ClassReference newReference = PhpPsiElementFactory.createClassReference(myProject, newName);
        Collection<PsiElement> elements = myReferencesToRename.get(newName);
        for (PsiElement element : elements) {
          element.replace(newReference);
        }
      }
      // Finally the collector is told about each rename. In the example, the import step then
      // emits use B\Foo as Foo0 instead of treating Foo as taken.
      for (CollisionRenameInfo info : myRenameInfos) {
        referenceCollector.updateReference(info.newName, info.originalName, info.reference);
      }
    }
  }
}
