/*
 * Checks a PHP file against a PSR-0 style layout by comparing the namespaces suggested for its
 * directory with the main class's namespace and name. visitPhpFile handles classes at file level
 * with an empty namespace, and visitPhpNamespace handles classes inside each namespace block. Both
 * pick one class with findMainClass and pass it to processClass. If the namespace is among the
 * suggestions but the class name differs from the file name, the class name is flagged; otherwise
 * the namespace identifier is flagged.
 */
package com.jetbrains.php.lang.inspections.psr0;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.roots.PhpNamespaceByPsrProvider;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpIllegalPsrClassPathInspection extends PhpInspection {

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFile(PhpFile file) {
        // Removes the extension, so "Foo.php" gives "Foo", the class name the file is expected to
        // hold.
        String classNameByFile = FileUtil.getNameWithoutExtension(file.getName());
        PhpClass clazz = findMainClass(classNameByFile, file);
        if (clazz == null) {
          return;
        }
        PsiElement identifier = clazz.getNameIdentifier();
        if (identifier == null) {
          return;
        }
        // A file-level class has no namespace, so "" is used and the class name itself serves as
        // the place to report a namespace mismatch.
        processClass(clazz, clazz.getContainingFile(), "", identifier);
      }

      @Override
      public void visitPhpNamespace(PhpNamespace namespace) {
        PsiFile file = namespace.getContainingFile();
        String classNameByFile = FileUtil.getNameWithoutExtension(file.getName());
        PhpClass clazz = findMainClass(classNameByFile, namespace);
        if (clazz == null) {
          return;
        }
        // An unnamed namespace block has no name identifier, so the namespace keyword token is
        // flagged instead.
        PsiElement namespaceIdentifier = namespace.getNameIdentifier() != null
                                         ? namespace.getNameIdentifier()
                                         : PhpPsiUtil.getChildOfType(namespace, PhpTokenTypes.kwNAMESPACE);
        if (namespaceIdentifier == null) {
          return;
        }
        // getFQN may be null; notNullize turns it into "" so it can be compared with the
        // suggestions.
        processClass(clazz, file, StringUtil.notNullize(namespace.getFQN()), namespaceIdentifier);
      }

      @Nullable
      private PhpClass findMainClass(@Nullable String classNameByFile, @Nullable PsiElement root) {
        // Classes are looked for among the direct children of a braced group statement if one
        // exists, otherwise among the root's direct children.
        PsiElement groupStatement = PhpPsiUtil.getChildByCondition(root, GroupStatement.INSTANCEOF);
        List<PhpClass> classes = PhpPsiUtil.getChildren(groupStatement != null ? groupStatement : root, PhpClass.INSTANCEOF);
        if (classes.isEmpty()) {
          return null;
        }
        for (PhpClass clazz : classes) {
          // The match is case-insensitive, so class "foo" is chosen as the main class of
          // "Foo.php".
          if (PhpLangUtil.equalsIgnoreCase(clazz.getNameCS(), classNameByFile)) {
            return clazz;
          }
        }
        // If no class matches the file name, the first class found is treated as the main one.
        return classes.iterator().next();
      }

      private void processClass(@NotNull PhpClass clazz,
                                @NotNull PsiFile file,
                                @NotNull String namespace,
                                @Nullable PsiElement namespaceIdentifier) {
        PsiDirectory containingDir = file.getContainingDirectory();
        if (containingDir == null) {
          return;
        }
        List<String> paths = PhpNamespaceByPsrProvider.INSTANCE.suggestNamespaces(containingDir);
        // With no suggested namespaces for the directory there is nothing to compare, so nothing
        // is reported.
        if (paths.isEmpty()) {
          return;
        }
        if (paths.contains(PhpLangUtil.toPresentableFQN(namespace))) {
          String classNameByFile = FileUtil.getNameWithoutExtension(file.getName());
          // This comparison is case-sensitive, unlike findMainClass. Class "foo" in "Foo.php" is
          // picked as the main class but is still reported here.
          if (!PhpLangUtil.equals(classNameByFile, clazz.getNameCS())) {
            PsiElement identifier = clazz.getNameIdentifier();
            if (identifier == null) {
              return;
            }
            holder.registerProblem(identifier, PhpBundle.message("inspection.illegal.psr.class.path.class.is.not.matched.to.psr0"));
          }
        }
        else if (namespaceIdentifier != null){
          holder.registerProblem(namespaceIdentifier, PhpBundle.message("inspection.illegal.psr.class.path.namespace.name.is.not.matched.to.psr0"));
        }
      }
    };
  }
}
