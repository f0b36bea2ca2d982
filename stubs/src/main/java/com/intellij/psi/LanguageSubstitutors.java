// Stand-in for the IDE platform's LanguageSubstitutors: asks the substitutors registered for a language; none are registered here.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LanguageSubstitutors {
  public static final LanguageSubstitutors INSTANCE = new LanguageSubstitutors();

  private final Map<Language, List<LanguageSubstitutor>> mySubstitutors = new ConcurrentHashMap<>();

  public void addExplicitExtension(Language language, LanguageSubstitutor substitutor) {
    mySubstitutors.computeIfAbsent(language, l -> new CopyOnWriteArrayList<>()).add(substitutor);
  }

  /** The first substitutor that names a language wins; with none, the language stays. */
  public Language substituteLanguage(Language language, VirtualFile file, Project project) {
    for (LanguageSubstitutor s : mySubstitutors.getOrDefault(language, List.of())) {
      Language substituted = s.getLanguage(file, project);
      if (substituted != null) return substituted;
    }
    return language;
  }
}
