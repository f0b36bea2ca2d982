package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.fileEditor.UniqueVFilePathBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.PhpMultipleDeclarationFilter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Reports a class whose FQN is also declared in another file, and class references that resolve to
 * more than one declaration.
 */
public final class PhpMultipleClassDeclarationsInspection extends PhpUndefinedClassInspectionBase {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    final var superVisitor = super.buildVisitor(holder, isOnTheFly);
    return new PhpElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        // Forwards every element to the base class visitor so its reference checks still run
        // alongside the class check here.
        element.accept(superVisitor);
      }

      @Override
      public void visitPhpClass(PhpClass clazz) {
        final PsiElement identifier = clazz.getNameIdentifier();
        // Anonymous or malformed classes have no name identifier to anchor a problem to.
        if (identifier == null) return;
        // Find all classes with the same FQN as the current class.
        final String fqn = clazz.getFQN();
        Collection<PhpClass> classes = PhpIndex.getInstance(clazz.getProject()).getAnyByFQN(fqn);
        // Skip a class declared twice where exactly one declaration is conditional (declared if not exists).
        if (singleClassIsDeclaredSimultaneously(classes)) {
          return;
        }

        // Each registered filter may narrow the candidates; filters run in extension order and
        // each sees the previous result.
        for (PhpMultipleDeclarationFilter resolver : PhpMultipleDeclarationFilter.EP_NAME.getExtensionList()) {
          classes = resolver.filter(clazz, classes);
        }

        final Map<VirtualFile, String> paths = new HashMap<>();
        final Set<VirtualFile> seenFiles = new HashSet<>();
        int count = 0;
        // Collect relative paths for all matching classes.
        for (PhpClass aClass : classes) {
          // Skip the current class, or if it is declared in the same file as the current class.
          if (clazz.equals(aClass) || clazz.getContainingFile().equals(aClass.getContainingFile())) {
            continue;
          }
          if (!isOnTheFly) {
            // No need to search for the paths for non on-the-fly inspections.
            holder.registerProblem(identifier, PhpBundle.message("inspection.php.undefined.class.description5"),
                                   ProblemHighlightType.WEAK_WARNING);
            // Batch mode reports once per class and stops, skipping the path lookups used only for
            // the message.
            break;
          }
          final VirtualFile file = aClass.getContainingFile().getVirtualFile();
          // Declarations in the index are expected to come from real files.
          assert file != null;
          // Each other file counts once, however many declarations it holds; only the first five
          // are stored with their paths.
          if (seenFiles.add(file)) {
            count += 1;
            if (paths.size() < 5) {
              // Show at most 5 paths; the rest are only counted.
              String relativePath = UniqueVFilePathBuilder.getInstance().getUniqueVirtualFilePath(clazz.getProject(), file);
              paths.put(file, relativePath);
            }
          }
        }
        if (!paths.isEmpty()) {
          String values = StringUtil.join(paths.values(), ", ");
          // With 7 other files, 5 paths are listed and the message adds the remaining 2.
          String messages = paths.size() < count
                            ? PhpBundle.message("inspection.php.undefined.class.other.declaration.exists.and", values, count - paths.size())
                            : PhpBundle.message("inspection.php.undefined.class.other.declaration.exists", values);
          holder.registerProblem(identifier, messages, ProblemHighlightType.WEAK_WARNING);
        }
      }
    };
  }


  /**
   * True only for exactly two declarations where just one is wrapped in a class-exists guard, the
   * usual polyfill shape; three or more still count as duplicates.
   */
  private static boolean singleClassIsDeclaredSimultaneously(Collection<PhpClass> classes) {
    return classes.size() == 2 && ContainerUtil.count(classes,phpClass -> PhpClassImpl.isDeclaredIfNotExists(phpClass)) == 1;
  }

  @Override
  protected void checkClassResolveResult(PhpReference reference,
                                         String name,
                                         PsiElement anchor,
                                         ResolveResult[] results,
                                         @NotNull ProblemsHolder holder,
                                         boolean isOnTheFly) {
    // Ignore self and static references.
    if (name.equalsIgnoreCase("self") || name.equalsIgnoreCase("static")) return;
    if (results.length > 1) {
      final List<PhpClass> classes = ContainerUtil.map(results, r -> ObjectUtils.tryCast(r.getElement(), PhpClass.class));
      // If all resolve results are classes and one of two declarations is conditional, skip the error.
      if (!classes.contains(null) && singleClassIsDeclaredSimultaneously(classes)) {
        return;
      }

      // Report the ambiguous class reference.
      holder.registerProblem(anchor, PhpBundle.message("inspection.php.undefined.class.description"));
    }
  }
}
