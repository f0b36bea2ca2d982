/*
 * Sorts Composer version strings into stability levels and ranks those levels through ORDERED,
 * from DEV (least) to STABLE (most), not by declaration order. getStability walks ORDERED from the
 * least stable level and returns the first level whose matches accepts the string, so a string
 * with several markers gets the lowest one. For example, "1.0-beta2-dev" is tested against DEV
 * first and becomes DEV.
 */
package com.jetbrains.php.composer;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum ComposerStability implements Comparable<ComposerStability> {
  STABLE("stable") {
    @Override
    public boolean matches(@NotNull String version) {
      // STABLE matches only when no other level matches, and because getStability tries it last,
      // the walk always ends here at the latest.
      return !RC.matches(version) && !BETA.matches(version) && !ALPHA.matches(version) && !DEV.matches(version);
    }
  },
  RC("RC") {
    @Override
    public boolean matches(@NotNull String version) {
      return version.toLowerCase().contains("rc");
    }
  },
  BETA("beta") {
    @Override
    public boolean matches(@NotNull String version) {
      return version.toLowerCase().contains("beta");
    }
  },
  ALPHA("alpha") {
    @Override
    public boolean matches(@NotNull String version) {
      return version.toLowerCase().contains("alpha");
    }
  },
  DEV("dev") {
    @Override
    public boolean matches(@NotNull String version) {
      // The "-p" test is case-sensitive, so "1.0-p1" is classed as DEV.
      return version.toLowerCase().contains("dev") || version.contains("-p");
    }
  };

  private final static List<ComposerStability> ORDERED = Arrays.asList(DEV, ALPHA, BETA, RC, STABLE);
  
  private final String myID;

  ComposerStability(String id) {
    myID = id;
  }

  /**
   * Only STABLE, the default, returns false.
   */
  public boolean needsToBeSpecified() {
    return getDefault() != this;
  }

  public abstract boolean matches(@NotNull String version);

  public @NotNull String getId() {
    return myID;
  }

  public static ComposerStability getDefault() {
    return STABLE;
  }
  
  public static ComposerStability getStability(@NotNull String version) {
    ComposerStability stability = getLeastStable();
    while (stability != null) {
      if (stability.matches(version)) {
        return stability;
      }
      stability = getNextStabilityLevel(stability);
    }
    return getDefault();
  }

  public static @Nullable ComposerStability getNextStabilityLevel(ComposerStability stability) {
    int i = ORDERED.indexOf(stability);
    // Returning null after STABLE ends the loop in getStability. A null or unknown argument gives
    // index -1, so this returns DEV.
    if (i + 1 == ORDERED.size()) return null;
    return ORDERED.get(i + 1);
  }
  
  public static ComposerStability getLeastStable() {
    return ORDERED.get(0);
  }

  public static ComposerStability getMostStable() {
    return ORDERED.get(ORDERED.size() - 1);
  }
  
  public boolean isMoreStableThan(ComposerStability stability) {
    // Compares positions in ORDERED: RC (3) against BETA (2) gives true, and DEV (0) is never more
    // stable than any level.
    return ORDERED.indexOf(this) > ORDERED.indexOf(stability);
  }
}
