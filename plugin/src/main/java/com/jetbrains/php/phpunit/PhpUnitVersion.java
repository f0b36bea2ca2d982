/*
 * Models a PHPUnit version and answers whether it is at or past the printer change. create sorts a
 * version string into a plain, a dated alpha/beta or a git-built kind, each with its own
 * isAfterPrinterChange rule, and getUnknownVersion supplies one shared instance that never
 * qualifies.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.jetbrains.annotations.NotNull;

public class PhpUnitVersion {
  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.phpunit.PhpUnitVersion");
  private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
  private static final String ALPHA = "alpha";
  private static final String BETA = "beta";
  private static PhpUnitUnknownVersion myUnknownVersion;

  @NotNull
  protected final String myVersion;

  public PhpUnitVersion(@NotNull String version) {

    myVersion = version;
  }

  /**
   * The text before the first dash decides the kind: "5.1-dev" becomes a git version of "5.1", and
   * alpha or beta followed by a yyyy-MM-dd date becomes an unstable version. A date that fails to
   * parse is logged and falls through to a git version holding only the prefix.
   */
  public static PhpUnitVersion create(@NotNull String fullVersion) {
    int separator = fullVersion.indexOf("-");
    if (separator < 0) {
      return new PhpUnitVersion(fullVersion);
    }
    String shortVersion = fullVersion.substring(0, separator);
    if (StringUtil.equals(shortVersion, ALPHA) || StringUtil.equals(shortVersion, BETA)) {
      try {
        String date = fullVersion.substring(separator + 1);
        return new PhpUnitUnstableVersion(shortVersion, DATE_FORMAT.parse(date));
      }
      catch (ParseException e) {
        LOG.warn("Fail to parse phpunit build date", e);
      }
    }
    return new PhpUnitFromGitVersion(shortVersion);
  }

  @NotNull
  public static PhpUnitVersion getUnknownVersion() {
    if (myUnknownVersion == null) {
      myUnknownVersion = new PhpUnitUnknownVersion();
    }
    //noinspection ConstantConditions
    return myUnknownVersion;
  }

  public boolean isAfterPrinterChange() {
    // Compares the leading run of digits as the major version; a version that does not start with
    // a digit falls back to its first character. An empty version string throws an exception.
    int end = 0;
    while (end < myVersion.length() && Character.isDigit(myVersion.charAt(end))) end++;
    // For example, "10.2" reads 10 and qualifies, while "4.8" reads 4 and does not.
    return end > 0 ? Integer.parseInt(myVersion.substring(0, end)) >= 5 : myVersion.charAt(0) >= '5';
  }

  @NotNull
  public String getVersion() {
    //noinspection ConstantConditions
    return myVersion;
  }

  private static class PhpUnitFromGitVersion extends PhpUnitVersion {
    public PhpUnitFromGitVersion(@NotNull String version) {
      super(version);

    }

    @Override
    public boolean isAfterPrinterChange() {
      // Versions beginning with 5.0 or 5.1 are excluded even though their major number is 5, so
      // "5.1" from "5.1-dev" returns false.
      boolean notFullySupported = StringUtil.startsWith(myVersion, "5.0") || StringUtil.startsWith(myVersion, "5.1");
      return !notFullySupported && super.isAfterPrinterChange();
    }
  }

  private static class PhpUnitUnstableVersion extends PhpUnitVersion {
    private static final Date PRINTER_ADDED_DATE = new GregorianCalendar(2015, 8, 20).getTime();
    @NotNull
    private final Date myDate;

    public PhpUnitUnstableVersion(@NotNull String version, @NotNull Date date) {
      super(version);
      myDate = date;
    }

    @Override
    public boolean isAfterPrinterChange() {
      // Only the build date counts, and it must be strictly after the fixed date; the alpha or
      // beta name is ignored.
      return myDate.after(PRINTER_ADDED_DATE);
    }
  }

  private static class PhpUnitUnknownVersion extends PhpUnitVersion {
    private static final String UNDEFINED = "undefined";

    public PhpUnitUnknownVersion() {
      super(UNDEFINED);
    }

    @Override
    public boolean isAfterPrinterChange() {
      // An undetected version is treated as coming before the change.
      return false;
    }
  }
}
