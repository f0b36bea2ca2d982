// Stand-in for the IDE platform's TemplateDataLanguageMappings: which data language a template file's text outside the template code is in, per file.
package com.intellij.psi.templateLanguages;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.WeakHashMap;

public class TemplateDataLanguageMappings {
  private static final Map<Project, TemplateDataLanguageMappings> ourInstances = new WeakHashMap<>();

  private final Map<VirtualFile, Language> myMappings = new WeakHashMap<>();

  public static TemplateDataLanguageMappings getInstance(@NotNull Project project) {
    synchronized (ourInstances) {
      return ourInstances.computeIfAbsent(project, p -> new TemplateDataLanguageMappings());
    }
  }

  /** The data language set for the file, or null when none is set. */
  @Nullable
  public synchronized Language getMapping(@Nullable VirtualFile file) {
    return file == null ? null : myMappings.get(file);
  }

  public synchronized void setMapping(@NotNull VirtualFile file, @Nullable Language language) {
    if (language == null) myMappings.remove(file);
    else myMappings.put(file, language);
  }
}
