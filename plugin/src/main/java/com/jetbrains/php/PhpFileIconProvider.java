/*
 * Chooses the icon for a PHP file. If the file's top-level definitions contain exactly one class
 * and that class's name appears in the file name, the file shows the class's icon; otherwise it
 * shows the generic PHP file icon. The chosen base icon is then layered with the decorations that
 * the given flags request.
 */
package com.jetbrains.php;

import com.intellij.ide.FileIconProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.ElementBase;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFileIconProvider implements FileIconProvider {
  @Nullable
  @Override
  public Icon getIcon(@NotNull VirtualFile virtualFile, @Iconable.IconFlags int flags, @Nullable Project project) {
    // A null project or a non-PHP file type yields null.
    if (project == null || virtualFile.getFileType() != PhpFileType.INSTANCE) return null;
    PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
    if (!(psiFile instanceof PhpFile)) {
      return null;
    }
    PhpFile file = (PhpFile) psiFile;
    Icon icon = PhpIcons.PHP_FILE;
    // Only classes among the top-level definitions count toward the single-class rule.
    List<? extends PhpNamedElement> classes = file.getTopLevelDefs().values()
            .stream()
            .filter(e -> e instanceof PhpClass)
            .collect(Collectors.toList());
    // Example: User.php holding only class User shows the class icon, while a file holding two
    // classes keeps PHP_FILE.
    if (classes.size() == 1) {
      PhpClass aClass = (PhpClass) classes.get(0);
      // The match is a case-insensitive substring test, so user_model.php with class User also
      // takes the class icon.
      if (StringUtil.containsIgnoreCase(file.getName(), aClass.getName())) {
        icon = aClass.getIcon();
      }
    }
    return ElementBase.createLayeredIcon(psiFile, icon, ElementBase.transformFlags(psiFile, flags));
  }
}
