/*
 * Holds one Composer package as a name, a mutable list of version strings and a description, and
 * converts it to and from a one-line text form 'name ::::: v1, v2 ::::: description'. writePackage
 * emits that form. loadPackages parses an array of such lines, and the whole load fails with
 * InvalidDataException on the first malformed line. addVersions merges another record's versions
 * and description into this one, and the two comparators order packages by name and version
 * strings in descending order.
 */
package com.jetbrains.php.composer.addDependency;

import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class ComposerPackage {
  private static final String SEPARATOR = ":::::";
  /**
   * Case-sensitive ordering by name using String.compareTo.
   */
  public static final Comparator<ComposerPackage> NAMES_COMPARATOR = new Comparator<ComposerPackage>() {
    @Override
    public int compare(ComposerPackage o1, ComposerPackage o2) {
      return o1.getName().compareTo(o2.getName());
    }
  };
  /**
   * Compares dot-separated parts left to right and stops at the first part that differs. There, a
   * number sorts before a non-number, two numbers compare numerically in reverse, and two
   * non-numbers use reversed String order. For '1.10' against '1.9' the second parts give -10 + 9
   * = -1, so '1.10' comes first.
   */
  public static final Comparator<String> VERSIONS_COMPARATOR = new Comparator<String>() {
    @Override
    public int compare(String o1, String o2) {
      // Null is treated as an empty string, so it splits into no parts.
      o1 = StringUtil.notNullize(o1);
      o2 = StringUtil.notNullize(o2);

      final List<String> parts1 = StringUtil.split(o1, ".");
      final List<String> parts2 = StringUtil.split(o2, ".");
      for (int i = 0; i < Math.min(parts1.size(), parts2.size()); i++) {
        final String part1 = parts1.get(i).trim();
        final String part2 = parts2.get(i).trim();
        if (!part1.equals(part2)) {
          // -1 marks a part that did not parse as an int, including parts too large for int.
          int number1 = -1;
          int number2 = -1;
          try {
            number1 = Integer.parseInt(part1);
          }
          catch (NumberFormatException ignored) {
          }
          try {
            number2 = Integer.parseInt(part2);
          }
          catch (NumberFormatException ignored) {
          }

          if (number1 == -1 && number2 == -1) {
            return -part1.compareTo(part2);
          }
          if (number1 != -1 && number2 == -1) {
            return -1;
          }
          if (number1 == -1 && number2 != -1) {
            return 1;
          }
          if (number1 != number2) {
            return -number1 + number2;
          }
        }
      }
      // When all shared parts are equal, the version with more parts comes first: '1.0.1' against
      // '1.0' gives -3 + 2 = -1.
      return -parts1.size() + parts2.size();
    }
  };

  private final String myName;
  /**
   * Stored as given rather than copied. addVersions appends to it, so the caller's list must be
   * mutable.
   */
  private final List<String> myVersions;
  private String myDescription;

  public ComposerPackage(@NonNls @NotNull final String name, @NotNull final List<String> versions,
                         @NonNls @NotNull final String description) {
    myName = name;
    myVersions = versions;
    myDescription = description;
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

  @NonNls
  @Override
  public String toString() {
    return "ComposerPackage{" +
           "myName='" + myName + '\'' +
           ", myVersions=" + myVersions +
           ", myDescription='" + myDescription + '\'' +
           '}';
  }

  public static String writePackage(ComposerPackage aPackage) {
    final StringBuilder sb = new StringBuilder();
    sb.append(aPackage.getName());
    // Versions are joined with ', ' between two separators. A name or description containing the
    // separator cannot be read back, because readPackage would then find more than three parts.
    sb.append(" ").append(SEPARATOR).append(" ");
    boolean first = true;
    for (String s : aPackage.getVersions()) {
      if (!first) {
        sb.append(", ");
      }
      first = false;
      sb.append(s);
    }
    sb.append(" ").append(SEPARATOR).append(" ");
    sb.append(aPackage.getDescription());
    return sb.toString();
  }

  private static ComposerPackage readPackage(String line) throws InvalidDataException {
    final List<String> parts = StringUtil.split(line, SEPARATOR);
    if (parts.size() != 3) {
      throw new InvalidDataException(PhpBundle.message("framework.composer.expected.name.0.versions.0.description.got.1", SEPARATOR, line));
    }

    final String name = parts.get(0).trim();
    // The name must be non-empty after trimming, while an empty description is accepted.
    if (name.isEmpty()) {
      throw new InvalidDataException(PhpBundle.message("framework.composer.empty.package.name.in.0", line));
    }
    final String description = parts.get(2).trim();

    final List<String> versions = StringUtil.split(parts.get(1), ",");
    if (versions.isEmpty()) {
      throw new InvalidDataException(PhpBundle.message("framework.composer.no.package.versions.in.0", line));
    }
    final List<String> parsedVersions = new ArrayList<String>(versions.size());
    for (String version : versions) {
      // Each entry is trimmed, so ' 1.0 , ,2.0' yields ['1.0', '2.0'].
      version = version.trim();
      if (!version.isEmpty()) {//filter empty versions
        parsedVersions.add(version);
      }
    }
    return new ComposerPackage(name, parsedVersions, description);
  }

  public static List<ComposerPackage> loadPackages(String[] lines) throws InvalidDataException {
    // Stops at the first bad line by letting the exception propagate, so no partial list is
    // returned.
    final List<ComposerPackage> result = new ArrayList<ComposerPackage>(lines.length);
    for (String line : lines) {
      result.add(readPackage(line));
    }
    return result;
  }

  /**
   * Appends each version not already present and keeps the existing order. The description is
   * replaced only when the other one is strictly longer, so equal lengths keep the current text.
   */
  public void addVersions(ComposerPackage aPackage) {
    for (String s : aPackage.getVersions()) {
      if (!myVersions.contains(s)) {
        myVersions.add(s);
      }
    }
    if (aPackage.getDescription().length() > getDescription().length()) {
      myDescription = aPackage.getDescription();
    }
  }
}
