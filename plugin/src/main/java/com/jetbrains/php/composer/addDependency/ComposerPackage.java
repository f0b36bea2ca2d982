/*
 * Holds one Composer package: name, versions, description and optional statistics and links. It
 * reads and writes a one-line text form, name ::::: versions ::::: description, with the versions
 * comma-separated. loadPackages parses whole lines through readPackage, and writePackage produces
 * the same layout. VERSIONS_COMPARATOR orders version strings newest first, and addVersions merges
 * another package's versions into this one.
 */
package com.jetbrains.php.composer.addDependency;

import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerPackage {
  private static final String SEPARATOR = ":::::";
  /**
   * Compares dot-separated parts in turn; null is treated as empty. Numeric parts sort descending,
   * so 1.10 comes before 1.9 (-10 + 9 = -1). A numeric part sorts before a non-numeric one: for
   * 1.x against 1.2 it returns 1, putting 1.2 first. Two non-numeric parts compare in reverse
   * string order.
   */
  public static final Comparator<String> VERSIONS_COMPARATOR = (o1, o2) -> {
    o1 = StringUtil.notNullize(o1);
    o2 = StringUtil.notNullize(o2);
    List<String> versionList1 = StringUtil.split(o1, ".");
    List<String> versionList2 = StringUtil.split(o2, ".");
    for (int i = 0; i < Math.min(versionList1.size(), versionList2.size()); i++) {
      String part1 = versionList1.get(i).trim();
      String part2 = versionList2.get(i).trim();
      if (!(part1.equals(part2))) {
        int partNum1 = -1;
        int partNum2 = -1;
        try {
          partNum1 = Integer.parseInt(part1);
        } catch (NumberFormatException ignored) {
        }
        try {
          partNum2 = Integer.parseInt(part2);
        } catch (NumberFormatException ignored) {
        }
        if (partNum1 != -1 || partNum2 != -1) {
          if (partNum1 == -1 && partNum2 != -1) return 1;
          if (partNum1 != -1 && partNum2 == -1) return -1;
          if (partNum1 != partNum2) return -partNum1 + partNum2;
        }
        else return -part1.compareTo(part2);
      }
    }
    // All shared parts were equal, so the longer version sorts first: 1.2 against 1.2.1 gives -2 +
    // 3 = 1.
    return -versionList1.size() + versionList2.size();
  };

  private final String myName;
  private final List<String> myVersions;
  private String myDescription;
  private final String myHomePage;
  private final String mySources;
  private final long myDownloads;
  private final long myStars;

  /**
   * Downloads and stars default to zero, and the home page and sources to null.
   */
  public ComposerPackage(@NonNls @NotNull String fullName, @NotNull List<String> versions, @NonNls @NotNull String description) {
    this(fullName, versions, description, 0, 0, null, null);
  }

  public ComposerPackage(@NonNls @NotNull String fullName, @NotNull List<String> versions, @NonNls @NotNull String description, long downloads,
                         long stars, @NonNls @Nullable String homePage, @NonNls @Nullable String sources) {
    myName = fullName;
    // The list is stored as given, so addVersions writes into the caller's list.
    myVersions = versions;
    myDescription = description;
    myDownloads = downloads;
    myStars = stars;
    myHomePage = homePage;
    mySources = sources;
  }

  /**
   * Uses the name as the description and starts with no versions.
   */
  public ComposerPackage(@NonNls @NotNull String name) {
    this(name, Collections.emptyList(), name);
  }

  public String getName() {
    return myName;
  }

  public List<String> getVersions() {
    return myVersions;
  }

  public String getDescription() {
    return myDescription;
  }

  public long getDownloads() {
    return myDownloads;
  }

  public long getStars() {
    return myStars;
  }

  @Nullable
  public String getHomePage() {
    return myHomePage;
  }

  public String getSources() {
    return mySources;
  }

  @Override
  @NonNls
  public String toString() {
    return "ComposerPackage{" +
           "myName='" + myName + '\'' +
           ", myVersions=" + myVersions +
           ", myDescription='" + myDescription + '\'' +
           '}';
  }

  /**
   * For name a/b, versions 1.0 and 2.0 and description d, this yields "a/b ::::: 1.0, 2.0 :::::
   * d".
   */
  public static String writePackage(ComposerPackage aPackage) {
    StringBuilder sb = new StringBuilder();
    sb.append(aPackage.getName());
    sb.append(" ").append(SEPARATOR).append(" ");
    boolean first = true;
    for (String s : aPackage.getVersions()) {
      if (!first) sb.append(", ");
      first = false;
      sb.append(s);
    }
    sb.append(" ").append(SEPARATOR).append(" ");
    sb.append(aPackage.getDescription());
    return sb.toString();
  }

  /**
   * A line must split into exactly three parts, with a non-empty name and at least one version
   * piece; name, description and each version are trimmed, and blank versions are dropped.
   */
  private static ComposerPackage readPackage(String line) throws InvalidDataException {
    List<String> parts = StringUtil.split(line, SEPARATOR);
    if (parts.size() != 3) throw new InvalidDataException(
      PhpBundle.message("framework.composer.expected.name.0.versions.0.description.got.1", SEPARATOR, line));
    String name = parts.get(0).trim();
    if (name.isEmpty()) throw new InvalidDataException(PhpBundle.message("framework.composer.empty.package.name.in.0", line));
    String description = parts.get(2).trim();
    List<String> versionsStrings = StringUtil.split(parts.get(1), ",");
    if (versionsStrings.isEmpty()) throw new InvalidDataException(PhpBundle.message("framework.composer.no.package.versions.in.0", line));
    List<String> versions = new ArrayList<>(versionsStrings.size());
    for (String version : versionsStrings) {
      version = version.trim();
      if (!version.isEmpty()) versions.add(version);
    }
    return new ComposerPackage(name, versions, description);
  }

  /**
   * The first malformed line throws, and no partial list is returned.
   */
  public static List<ComposerPackage> loadPackages(String[] lines) throws InvalidDataException {
    List<ComposerPackage> packages = new ArrayList<>(lines.length);
    for (String line : lines) {
      ComposerPackage aPackage = readPackage(line);
      packages.add(aPackage);
    }
    return packages;
  }

  /**
   * Appends only versions not already present, keeping their order, and keeps whichever
   * description is longer; the version list must accept additions.
   */
  public void addVersions(ComposerPackage aPackage) {
    for (String version : aPackage.getVersions()) {
      if (!myVersions.contains(version)) {
        myVersions.add(version);
      }
    }
    if (aPackage.getDescription().length() > getDescription().length()) {
      myDescription = aPackage.getDescription();
    }
  }

  @NlsSafe
  public static String getDefaultVersion() {
    return PhpBundle.message("framework.composer.package.default.version");
  }
}
