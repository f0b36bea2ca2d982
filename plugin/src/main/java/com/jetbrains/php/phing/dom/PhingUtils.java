package com.jetbrains.php.phing.dom;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomManager;
import com.intellij.util.xml.DomTarget;
import com.intellij.util.xml.GenericDomValue;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedElement;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedImportTask;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedProject;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhingUtils {
  /**
   * Set on the files that the user added as Phing build files, or that a phing task calls or an import names.
   */
  private static final Key<Boolean> PHING_FILE_MARK = Key.create("phing.build.file");

  private PhingUtils() {
  }

  /**
   * The XML PSI of the file, or null when it is missing or not XML.
   */
  @Nullable
  public static XmlFile getPhingXmlFile(@Nullable VirtualFile file, Project project) {
    if (file == null || !file.isValid()) return null;
    PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
    return psiFile instanceof XmlFile ? (XmlFile)psiFile : null;
  }

  /**
   * The project element of a file that passes as a Phing build file.
   */
  @Nullable
  public static PhingPredefinedProject getPhingDomProject(@Nullable PsiFile file) {
    if (!(file instanceof XmlFile) || !PhingDomFileDescription.isPhingFile((XmlFile)file)) return null;
    DomFileElement<PhingPredefinedProject> fileElement =
      DomManager.getDomManager(file.getProject()).getFileElement((XmlFile)file, PhingPredefinedProject.class);
    return fileElement == null ? null : fileElement.getRootElement();
  }

  /**
   * Like getPhingDomProject, but first marks a file with a project root tag as a Phing file: the
   * caller knows it from its context (a phing task or an import names it).
   */
  @Nullable
  public static PhingPredefinedProject getPhingDomProjectForcePhingFile(@Nullable PsiFile file) {
    if (!(file instanceof XmlFile) || file.getOriginalFile().getVirtualFile() == null) return null;
    XmlTag root = ((XmlFile)file).getRootTag();
    if (root == null || !"project".equals(root.getName())) return null;
    markPhingFile(file.getOriginalFile().getVirtualFile());
    return getPhingDomProject(file);
  }

  /**
   * The projects of the files the project imports: an import names a Phing file, which commonly has no default target.
   */
  @NotNull
  public static List<PhingPredefinedProject> getImportedProjects(@NotNull PhingPredefinedProject project) {
    List<PhingPredefinedProject> result = new ArrayList<>();
    for (PhingPredefinedImportTask importTask : project.findImportTasks()) {
      PsiFileSystemItem item = importTask.findFile().getValue();
      PhingPredefinedProject imported = item instanceof PsiFile ? getPhingDomProjectForcePhingFile((PsiFile)item) : null;
      if (imported != null && !imported.equals(project)) result.add(imported);
    }
    return result;
  }

  public static boolean isPhingMarkedFile(VirtualFile file) {
    return Boolean.TRUE.equals(file.getUserData(PHING_FILE_MARK));
  }

  public static void markPhingFile(VirtualFile file) {
    file.putUserData(PHING_FILE_MARK, Boolean.TRUE);
  }

  @Nullable
  public static DomTarget getDomTarget(DomElement element) {
    return DomTarget.getTarget(element);
  }

  @Nullable
  public static DomTarget getDomTarget(DomElement element, GenericDomValue<?> nameElement) {
    return DomTarget.getTarget(element, nameElement);
  }

  /**
   * The Phing element that holds the value being converted.
   */
  @Nullable
  public static PhingPredefinedElement getInvocationBFDomElement(ConvertContext context) {
    DomElement element = context.getInvocationElement();
    return element == null ? null : element.getParentOfType(PhingPredefinedElement.class, false);
  }
}
