package com.jetbrains.php.phing.dom;

import com.intellij.openapi.util.Pair;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedProject;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedTarget;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves a comma-separated list of target names against the targets of a project and of the
 * files it imports.
 */
public final class TargetResolver {
  private TargetResolver() {
  }

  /**
   * @param contextTarget the target whose list is resolved; a target never resolves to itself
   */
  @NotNull
  public static Result resolve(@NotNull PhingPredefinedProject project, @Nullable PhingPredefinedTarget contextTarget,
                               @NotNull String refs) {
    Map<String, PhingPredefinedTarget> declared = new LinkedHashMap<>();
    collectTargets(project, contextTarget, declared);
    for (PhingPredefinedProject imported : PhingUtils.getImportedProjects(project)) {
      collectTargets(imported, contextTarget, declared);
    }
    Result result = new Result();
    result.myProject = project;
    for (String name : refs.split(",")) {
      name = name.trim();
      if (!name.isEmpty()) {
        result.myTargets.put(name, declared.get(name));
      }
    }
    return result;
  }

  private static void collectTargets(PhingPredefinedProject project, PhingPredefinedTarget contextTarget,
                                     Map<String, PhingPredefinedTarget> into) {
    for (PhingPredefinedTarget target : project.findTargets()) {
      String name = target.findName().getStringValue();
      // The first declaration of a name wins, so a target of the file itself overrides an
      // imported one.
      if (name != null && !target.equals(contextTarget)) {
        into.putIfAbsent(name, target);
      }
    }
  }

  public static final class Result {
    private final Map<String, PhingPredefinedTarget> myTargets = new LinkedHashMap<>();
    private String myRefsString;
    private PhingPredefinedProject myProject;

    /**
     * The project whose targets were searched (the called build file's for a phing task).
     */
    public PhingPredefinedProject getProject() {
      return myProject;
    }

    /**
     * The target that the given name resolved to, paired with the name; null when it did not
     * resolve.
     */
    @Nullable
    public Pair<PhingPredefinedTarget, String> getResolvedTarget(@Nullable String name) {
      if (name == null) return null;
      String trimmed = name.trim();
      PhingPredefinedTarget target = myTargets.get(trimmed);
      return target == null ? null : Pair.create(target, trimmed);
    }

    /**
     * The names of the list that no target declares.
     */
    @NotNull
    public java.util.List<String> getUnresolvedNames() {
      java.util.List<String> names = new java.util.ArrayList<>();
      myTargets.forEach((name, target) -> {
        if (target == null) names.add(name);
      });
      return names;
    }

    public String getRefsString() {
      return myRefsString;
    }

    public void setRefsString(String refsString) {
      myRefsString = refsString;
    }
  }
}
