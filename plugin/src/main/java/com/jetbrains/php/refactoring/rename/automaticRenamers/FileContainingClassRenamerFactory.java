/*
 * Offers to rename the PHP class that a file declares when that file is renamed, together with
 * directly extending classes and their files. A file qualifies only if it has exactly one
 * top-level class whose name matches the file name without extension, ignoring case. The renamer
 * builds its element list and the list of file names in the constructor, then, after the standard
 * usage search, drops non-code usages that point to a PhpFile and whose text contains one of those
 * file names. The switch is stored in the shared PhpRefactoringSettings.
 */
package com.jetbrains.php.refactoring.rename.automaticRenamers;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.rename.UnresolvableCollisionUsageInfo;
import com.intellij.refactoring.rename.naming.AutomaticRenamer;
import com.intellij.refactoring.rename.naming.AutomaticRenamerFactory;
import com.intellij.refactoring.util.NonCodeUsageInfo;
import com.intellij.usageView.UsageInfo;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Rename php class when we rename php file
 */
public class FileContainingClassRenamerFactory implements AutomaticRenamerFactory {

  @Override
  public boolean isApplicable(@NotNull PsiElement element) {
    if (element instanceof PhpFile) {
      PhpFile containingFile = (PhpFile)element;
      if (isFilePSR(containingFile)) return true;
    }
    return false;
  }

  /**
   * For example, "User.php" declaring only class "user" passes, because the comparison ignores
   * case; a file with two top-level classes, or none, never passes.
   */
  public static boolean isFilePSR(PhpFile containingFile) {
    List<? extends PhpNamedElement> classes = getClasses(containingFile);

    if (classes.size() == 1) {
      // The cast cannot fail because getClasses keeps only PhpClass values.
      PhpClass clazz = (PhpClass)classes.get(0);
      String className = clazz.getName();
      return className.equalsIgnoreCase(PhpNameUtil.getNameWithoutExtension(containingFile.getName()));
    }
    return false;
  }

  /**
   * Only top-level definitions are considered, so classes nested in other constructs do not count
   * toward the single-class rule.
   */
  public static List<? extends PhpNamedElement> getClasses(PhpFile containingFile) {
    return containingFile.getTopLevelDefs().values().stream()
      .filter(e -> e instanceof PhpClass).collect(Collectors.toList());
  }

  @Nls
  @Nullable
  @Override
  public String getOptionName() {
    return PhpBundle.message("refactoring.rename.automatic.renamer.class.name");
  }

  @Override
  public boolean isEnabled() {
    return PhpRefactoringSettings.getInstance().RENAME_CLASS_IN_FILE;
  }

  @Override
  public void setEnabled(boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_CLASS_IN_FILE = enabled;
  }

  @NotNull
  @Override
  public AutomaticRenamer createRenamer(PsiElement element, final String newName, Collection<UsageInfo> usages) {
    return new ClassContainingRenamer((PhpFile)element, newName);
  }

  private static class ClassContainingRenamer extends AutomaticRenamer {
    /**
     * Holds the renamed file's name and the names of qualifying subclass files; findUsages uses it
     * to filter results.
     */
    List<String> myFileNames;

    public ClassContainingRenamer(PhpFile containingFile, String newName) {
      nameToCanonicalName(containingFile.getName(), containingFile);
      myFileNames = new ArrayList<>();
      myFileNames.add(containingFile.getName());

      List<? extends PhpNamedElement> classes = getClasses(containingFile);
      // The single-class check is repeated here, but the name comparison below is case-sensitive,
      // so "User.php" declaring "user" passes isApplicable yet leaves myElements empty.
      if (classes.size() == 1) {
        PhpClass clazz = (PhpClass)classes.get(0);
        final String className = clazz.getName();
        if (className.equals(PhpNameUtil.getNameWithoutExtension(containingFile.getName()))) {
          myElements.add(clazz);
          // Only direct subclasses are looked up by the class's fully qualified name; deeper
          // descendants are not collected.
          Collection<PhpClass> subclasses = PhpIndex.getInstance(containingFile.getProject()).getDirectSubclasses(clazz.getFQN());
          for (PhpClass subClass : subclasses) {
            PsiFile containingFileIt = subClass.getContainingFile();
            // A subclass's file is renamed too when it follows the same one-class-per-file naming
            // rule.
            if ((containingFileIt instanceof PhpFile) && isFilePSR((PhpFile)containingFileIt)) {
              myElements.add(containingFileIt);
              myFileNames.add(containingFileIt.getName());
            }
            // Anonymous subclasses are not added themselves, though their file still is when it
            // passes the check above.
            if (!subClass.isAnonymous()) myElements.add(subClass);
          }
          // The old name passed here is the full file name with its extension, not the class name.
          suggestAllNames(containingFile.getName(), newName);
        }
      }
    }

    @Nls
    @Override
    public String getDialogTitle() {
      return PhpBundle.message("refactoring.rename.automatic.renamer.class.dialog.title");
    }

    @Nls
    @Override
    public String getDialogDescription() {
      return PhpBundle.message("refactoring.rename.automatic.renamer.class.dialog.description");
    }

    @Override
    public String entityName() {
      return PhpBundle.message("refactoring.rename.automatic.renamer.class.entity.name");
    }

    @Override
    public boolean isSelectedByDefault() {
      return true;
    }

    @Override
    public void findUsages(List<UsageInfo> result, boolean searchInStringsAndComments, boolean searchInNonJavaFiles,
                           List<UnresolvableCollisionUsageInfo> unresolvedUsages, Map<PsiElement, String> allRenames) {
      super.findUsages(result, searchInStringsAndComments, searchInNonJavaFiles, unresolvedUsages, allRenames);
      // Removes a result only when all three hold: its text contains one of myFileNames as judged
      // by ClassInheritorsRenamerFactory.containsFileNames, it is a NonCodeUsageInfo, and it
      // refers to a PhpFile.
      result.removeIf(usage -> {
        PsiElement element = usage.getElement();
        return element != null && ClassInheritorsRenamerFactory.containsFileNames(myFileNames, element.getText()) &&
               usage instanceof NonCodeUsageInfo && ((NonCodeUsageInfo)usage).getReferencedElement() instanceof PhpFile;
      });
    }

    @Override
    public boolean allowChangeSuggestedName() {
      return true;
    }
  }
}
