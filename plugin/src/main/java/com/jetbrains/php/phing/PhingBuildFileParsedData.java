/*
 * Builds and caches the list of targets for one Phing build file. A PSI cached value wraps a
 * provider that, on each recomputation, loads the DOM project of the build file's XML and adds the
 * project of each import task whose file resolves to a Phing project. It then turns every target
 * of those projects into a PhingBuildTarget. The PSI files read along the way become the cache's
 * dependencies, so changes to the main file or to a resolved imported file cause the list to be
 * rebuilt on the next read.
 */
package com.jetbrains.php.phing;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.PsiCachedValueImpl;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.util.xml.DomTarget;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.GenericDomValue;
import com.jetbrains.php.phing.dom.PhingUtils;
import com.jetbrains.php.phing.dom.TargetResolver;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedImportTask;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedProject;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PhingBuildFileParsedData {
  private final PhingBuildFile myFile;

  /**
   * Held through PsiCachedValueImpl.Soft, so BuildFileCachedProvider.compute reruns whenever a
   * recorded dependency changes or the stored value is no longer available.
   */
  private final CachedValue<List<PhingBuildTarget>> myTargets;

  public PhingBuildFileParsedData(PhingBuildFile file, Project project) {
    myFile = file;
    myTargets = new PsiCachedValueImpl.Soft<>(PsiManager.getInstance(
      project), new BuildFileCachedProvider());
  }

  /**
   * Returns the cached list, running the provider first when there is no valid cached value.
   */
  public List<PhingBuildTarget> getTargets() {
    return myTargets.getValue();
  }

  private class BuildFileCachedProvider implements CachedValueProvider<List<PhingBuildTarget>> {
    @Override
    public Result<List<PhingBuildTarget>> compute() {
      // Every PSI file read during computation goes here and becomes the dependency set of the
      // cached result.
      Set<PsiFile> dependencies = new HashSet<>();
      PsiFile psiFile = PhingUtils.getPhingXmlFile(myFile.getFile(), myFile.getProject());
      dependencies.add(psiFile);

      PhingPredefinedProject domProject = PhingUtils.getPhingDomProject(psiFile);
      // Not a Phing project: the result is an empty list. It depends on the XML PSI file when
      // there is one, otherwise on what myFile.getFile() returns, so the list is still recomputed
      // when that file changes.
      if (domProject == null) {
        if (psiFile != null) {
          return new Result<>(Collections.<PhingBuildTarget>emptyList(), psiFile);
        }
        return new Result<>(Collections.<PhingBuildTarget>emptyList(), myFile.getFile());
      }

      List<PhingBuildTarget> result = new ArrayList<>();

      //find default target name
      PhingPredefinedTarget defaultTarget = null;
      // The default attribute is resolved through TargetResolver using its raw text. Pair.getFirst
      // gives null for a null pair, so defaultTarget stays null when nothing resolves.
      GenericDomValue<TargetResolver.Result> defaultTargetValue = domProject.findDefaultTarget();
      final TargetResolver.Result targetResolverResult = defaultTargetValue.getValue();
      if (targetResolverResult != null) {
        final Pair<PhingPredefinedTarget, String> targetWithName = targetResolverResult.getResolvedTarget(domProject.findDefaultTarget()
                                                                                                          .getRawText());
        defaultTarget = Pair.getFirst(targetWithName);
      }

      // A set, so a project reached twice is scanned once; HashSet gives no fixed order, so
      // targets of the main and imported projects may come out in any order.
      Set<PhingPredefinedProject> projects = new HashSet<>();
      projects.add(domProject);
      List<PhingPredefinedImportTask> importTasks = domProject.findImportTasks();
      // An import whose file does not resolve, or whose file is not a Phing project, is skipped
      // and adds no dependency.
      for (PhingPredefinedImportTask importTask : importTasks) {
        GenericDomValue<PsiFileSystemItem> domValue = importTask.findFile();
        PsiFileSystemItem psiItem = domValue.getValue();
        if (psiItem == null) {
          continue;
        }
        PsiFile containingFile = psiItem.getContainingFile();

        PhingPredefinedProject domImportedProject = PhingUtils.getPhingDomProject(containingFile);
        if (domImportedProject == null) {
          continue;
        }
        projects.add(domImportedProject);
        dependencies.add(containingFile);
      }

      for (PhingPredefinedProject project : projects) {
        final List<PhingPredefinedTarget> targets = project.findTargets();
        for (PhingPredefinedTarget target : targets) {
          // Use the offset reported by the DOM target, and fall back to the target tag's own
          // offset when getDomTarget returns null.
          int textOffset;
          DomTarget domTarget = PhingUtils.getDomTarget(target);
          if (domTarget != null) {
            textOffset = domTarget.getTextOffset();
          }
          else {
            textOffset = target.getXmlTag().getTextOffset();
          }
          GenericAttributeValue<Boolean> phingHiddenAttribute = target.findHidden();
          Boolean isHidden = phingHiddenAttribute.getValue();

          // A target is marked default only if it equals the resolved default target, and a null
          // hidden value counts as not hidden. The virtual file is the one holding the target,
          // which for an imported target is the imported file.
          result.add(new PhingBuildTarget(target.findName().getValue(),
                                          target.findDescription().getValue(),
                                          target.equals(defaultTarget),
                                          target.ensureTagExists().getContainingFile().getVirtualFile(),
                                          textOffset,
                                          myFile,
                                          isHidden == null ? false : isHidden));
        }
      }
      // Ties the list to every collected file, so an edit to the main build file or to any
      // resolved import invalidates it.
      return Result.create(result, dependencies);
    }
  }

}
