/*
 * Holds a Composer package's name, version list and description, and converts packages to and from
 * a one-line text form. writePackage joins the name, the comma-separated versions and the
 * description with a separator. loadPackages parses such lines back through readPackage and
 * rejects any malformed line. addVersions merges another package's versions into this one's list,
 * so the list handed to the constructor must accept additions. The two comparators order packages
 * by name and version strings newest-first.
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
  /**
   * Marks the boundaries between the three fields of a serialized line; if a name, version or
   * description contains it, readPackage cannot read the line back, because the split then yields
   * more than three parts.
   */
  private static final String SEPARATOR = ":::::"; //$NON-NLS-1$

  public static final Comparator<ComposerPackage> NAMES_COMPARATOR = new Comparator<ComposerPackage>() {
    public int compare(ComposerPackage o1, ComposerPackage o2) {
      return o1.getName().compareTo(o2.getName());
    }
  };

  /**
   * Orders version strings newest-first by comparing dot-separated parts from left to right.
   * Numeric parts compare by value, so "1.10" comes before "1.9". A numeric part comes before a
   * non-numeric one, so "1.0" comes before "dev-master". Two non-numeric parts compare in reversed
   * string order, and a null version counts as empty.
   */
  public static final Comparator<String> VERSIONS_COMPARATOR = new Comparator<String>() {
    public int compare(String o1, String o2) {
      o1 = StringUtil.notNullize(o1);
      o2 = StringUtil.notNullize(o2);

      List<String> parts1 = StringUtil.split(o1, ".");
      List<String> parts2 = StringUtil.split(o2, ".");

      for (int i = 0; i < Math.min(parts1.size(), parts2.size()); i++) {
        String part1 = parts1.get(i).trim();
        String part2 = parts2.get(i).trim();

        if (part1.equals(part2)) {
          continue;
        }

        int number1 = -1;
        int number2 = -1;

        try {
          number1 = Integer.parseInt(part1);
        }
        catch (NumberFormatException e) {
          //nothing
        }

        try {
          number2 = Integer.parseInt(part2);
        }
        catch (NumberFormatException e) {
          //nothing
        }

        if (number1 == -1 && number2 == -1) {
          return - part1.compareTo(part2);
        }

        if (number1 != -1 && number2 == -1) {
          return -1;
        }

        if (number1 == -1) {
          return 1;
        }

        if (number1 != number2) {
          return -number1 + number2;
        }
      }

      // When every shared part is equal, the longer string comes first, so "1.0.1" precedes "1.0".
      return -parts1.size()  + parts2.size();
    }
  };

  private final String myName;
  private final List<String> myVersions;
  private String myDescription;

  public ComposerPackage(@NonNls @NotNull final String name, @NotNull final List<String> versions, @NonNls @NotNull final String description) {
    myName = name;
    // The list is stored as given, not copied, and addVersions later appends to it.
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

  @Override
  public @NonNls String toString() {
    return "ComposerPackage{" +
           "myName='" + myName + '\'' +
           ", myVersions=" + myVersions +
           ", myDescription='" + myDescription + '\'' +
           '}';
  }

  /**
   * For name "a/b", versions [1.0, 2.0] and description "d" this yields "a/b ::::: 1.0, 2.0 :::::
   * d"; readPackage trims the spaces around each field back off.
   */
  public static String writePackage(final ComposerPackage aPackage) {
    final StringBuilder sb = new StringBuilder();
    sb.append(aPackage.getName());
    sb.append(" ").append(SEPARATOR).append(" ");
    boolean notFirst = false;
    for (String s : aPackage.getVersions()) {
      if (notFirst) {
        sb.append(", ");
      }
      notFirst = true;
      sb.append(s);
    }
    sb.append(" ").append(SEPARATOR).append(" ");
    sb.append(aPackage.getDescription());

    return sb.toString();
  }

  private static ComposerPackage readPackage(final String line) throws InvalidDataException {
    final List<String> parts = StringUtil.split(line, SEPARATOR);
    if (parts.size() != 3) {
      throw new InvalidDataException(PhpBundle.message("framework.composer.expected.name.0.versions.0.description.got.1",
                                          SEPARATOR, line));
    }
    final String name = parts.get(0).trim();
    if (name.isEmpty()) {
      throw new InvalidDataException(PhpBundle.message("framework.composer.empty.package.name.in.0", line));
    }
    final String description = parts.get(2).trim();
    // Each version entry is trimmed below and entries left blank are dropped, so the stored list
    // can be shorter than this split.
    final List<String> versions = StringUtil.split(parts.get(1), ",");
    if (versions.isEmpty()) {
      throw new InvalidDataException(PhpBundle.message("framework.composer.no.package.versions.in.0", line));
    }
    final List<String> parsedVersions = new ArrayList<String>(versions.size());
    for (String version : versions) {
      version = version.trim();
      if (!version.isEmpty()) {
        parsedVersions.add(version);
      }
    }
    return new ComposerPackage(name, parsedVersions, description);
  }

  /**
   * Parses one package per line, in order; the first malformed line aborts with
   * InvalidDataException and no partial list is returned.
   */
  public static List<ComposerPackage> loadPackages(final String[] lines) throws InvalidDataException {
    final List<ComposerPackage> result = new ArrayList<ComposerPackage>(lines.length);
    for (String line : lines) {
      result.add(readPackage(line));
    }
    return result;
  }

  /**
   * Appends each of the other package's versions that is not already present, using a linear
   * contains check per version. The other package's description is taken only if it is strictly
   * longer than this one's.
   */
  public void addVersions(final ComposerPackage aPackage) {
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
