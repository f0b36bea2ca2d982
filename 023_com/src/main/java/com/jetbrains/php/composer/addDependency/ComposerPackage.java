/*
 * Holds a Composer package's name, versions and description, and converts packages to and from
 * one-line text of the form "name ::::: 1.0, 2.0 ::::: description". loadPackages parses lines
 * with readPackage, writePackage produces the same layout, and addVersions merges a second record
 * for the same package into this one. The comparators order packages by name and version strings
 * newest first.
 */
package com.jetbrains.php.composer.addDependency;

import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class ComposerPackage {
  private static final String SEPARATOR = ":::::";
  public static final Comparator<ComposerPackage> NAMES_COMPARATOR = (o1, o2) -> o1.getName().compareTo(o2.getName());
  /**
   * Orders version strings newest first, comparing them part by part on dots, and treats null as
   * empty. Numeric parts compare by value in reverse, so "1.10" precedes "1.9" (-10 + 9 = -1). A
   * numeric part precedes a non-numeric one, and two non-numeric parts sort in reverse
   * alphabetical order. Parts equal as numbers, such as "01" and "1", count as equal. When one
   * list is a prefix of the other, the longer one comes first: "1.2.3" before "1.2" (-3 + 2).
   */
  public static final Comparator<String> VERSIONS_COMPARATOR = (o1, o2) -> {
    o1 = StringUtil.notNullize(o1);
    o2 = StringUtil.notNullize(o2);
    List<String> o1parts = StringUtil.split(o1, ".");
    List<String> o2parts = StringUtil.split(o2, ".");
    for (int i = 0; i < Math.min(o1parts.size(), o2parts.size()); i++) {
      String o1part = o1parts.get(i).trim();
      String o2part = o2parts.get(i).trim();
      if (!o1part.equals(o2part)) {
        int o1AsNumber = -1, o2AsNumber = -1;
        try {
          o1AsNumber = Integer.parseInt(o1part);
        }
        catch (NumberFormatException ignore) {
        }
        try {
          o2AsNumber = Integer.parseInt(o2part);
        }
        catch (NumberFormatException ignore) {
        }
        if (o1AsNumber == -1 && o2AsNumber == -1) {
          // parts are not numbers - just compare in reverse alphabetical order
          return -o1part.compareTo(o2part);
        }
        else {
          if (o1AsNumber != -1 && o2AsNumber == -1) {
            // o1AsNumber is a number and o2AsNumber is a non-number - put non-number further in the list
            return -1;
          }
          else if (o1AsNumber == -1) {
            // o1AsNumber is a non-number and o2AsNumber is a number - put non-number further in the list
            return 1;
          }
          else {
            // both o1AsNumber and o2AsNumber are numbers
            if (o1AsNumber != o2AsNumber) {
              return -o1AsNumber + o2AsNumber;
            }
          }
        }
      }
    }
    return -o1parts.size() + o2parts.size();
  };
  private final String myName;
  private final List<String> myVersions;
  private String myDescription;

  public ComposerPackage(@NotNull @NonNls final String name, @NotNull final List<String> versions, @NotNull @NonNls final String description) {
    myName = name;
    // The list is kept as given, not copied, and addVersions appends to it, so it must be
    // modifiable.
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
    sb.append(" ").append(SEPARATOR).append(" ");

    boolean addonAdded = false;
    for (String s : aPackage.getVersions()) {
      if (addonAdded) {
        sb.append(", ");
      }
      addonAdded = true;
      sb.append(s);
    }
    sb.append(" ").append(SEPARATOR).append(" ");
    //noinspection ConstantConditions
    sb.append(aPackage.getDescription());
    return sb.toString();
  }

  /**
   * A line needs exactly three separator-split parts, so a description containing the separator is
   * rejected. Versions are split on commas and trimmed, and blank entries are dropped.
   */
  private static ComposerPackage readPackage(String line) throws InvalidDataException {
    List<String> partsList = StringUtil.split(line, SEPARATOR);
    if (partsList.size() != 3) {
      throw new InvalidDataException(PhpBundle.message("framework.composer.expected.name.0.versions.0.description.got.1", SEPARATOR, line));
    }
    String name = partsList.get(0).trim();
    if (name.isEmpty()) {
      throw new InvalidDataException(PhpBundle.message("framework.composer.empty.package.name.in.0", line));
    }
    String description = partsList.get(2).trim();
    List<String> versionList = StringUtil.split(partsList.get(1), ",");
    if (versionList.isEmpty()) {
      throw new InvalidDataException(PhpBundle.message("framework.composer.no.package.versions.in.0", line));
    }
    List<String> resultingVersionList = new ArrayList<>(versionList.size());
    for (String version : versionList) {
      version = version.trim();
      if (!version.isEmpty()) {
        resultingVersionList.add(version);
      }
    }
    return new ComposerPackage(name, resultingVersionList, description);
  }

  /**
   * The first malformed line aborts the whole load with its InvalidDataException.
   */
  public static List<ComposerPackage> loadPackages(String[] lines) throws InvalidDataException {
    List<ComposerPackage> result = new ArrayList<>(lines.length);
    for (String line : lines) {
      result.add(readPackage(line));
    }
    return result;
  }

  /**
   * New versions are appended after the existing ones in the other package's order, skipping any
   * already present. The longer description wins, and on a tie the current one stays.
   */
  public void addVersions(ComposerPackage aPackage) {
    final Collection<String> existingVersions = myVersions;
    for (String s : aPackage.getVersions()) {
      if (!(existingVersions.contains(s))) {
        existingVersions.add(s);
      }
    }
    if (aPackage.getDescription().length() > getDescription().length()) {
      myDescription = aPackage.getDescription();
    }
  }
}
