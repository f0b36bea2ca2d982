/*
 * Reads the Behat version out of the text Behat prints and finds the Behat executable for a
 * configured path. A single lazily created instance is shared through getInstance, and the base
 * detector calls back into getPresentableName, getTitle and parse. parse accepts only three
 * space-separated words beginning with "behat version", in any case, and returns the third word
 * cut at its first '-'. getPathToBehatExecutable resolves a "Local" path that does not end in
 * .phar. It checks a Composer vendor layout first, then a bin folder, and returns null when no
 * file is found there; any other setup gets its path back unchanged.
 */
package com.jetbrains.php.behat.version;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.jetbrains.php.PhpTestFrameworkVersionDetector;
import com.jetbrains.php.behat.BehatBundle;
import com.jetbrains.php.run.PhpRunUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BehatVersionDetector extends PhpTestFrameworkVersionDetector<String> {

  private static final Logger LOG = Logger.getInstance(BehatVersionDetector.class.getName());

  private static final String BEHAT = "Behat";
  private static final String[] VERSION_PREFIX = new String[]{"behat", "version"};

  /**
   * Created on the first getInstance call and reused by every later call.
   */
  private static BehatVersionDetector myInstance;

  public static BehatVersionDetector getInstance() {
    if (myInstance == null) {
      myInstance = new BehatVersionDetector();
    }
    return myInstance;
  }

  @NotNull
  @Override
  protected String getPresentableName() {
    return BEHAT;
  }

  @NotNull
  @Override
  protected String getTitle() {
    return BehatBundle.message("php.behat.getting.behat.version");
  }

  @NotNull
  @Override
  protected String parse(@Nullable String output) throws ExecutionException {
    final List<String> split = StringUtil.split(StringUtil.notNullize(output), " ");
    // Any output that does not split into exactly three words is rejected, and so is null output,
    // which becomes an empty string.
    if (split.size() != 3) {
      final String message = BehatBundle.message("php.behat.configuration.ui.can.not.parse.version", output);
      LOG.debug(message);
      throw new ExecutionException(message);
    }
    if (!StringUtil.equalsIgnoreCase(split.get(0), VERSION_PREFIX[0]) ||
        !StringUtil.equalsIgnoreCase(split.get(1), VERSION_PREFIX[1])) {
      final String message = BehatBundle.message("php.behat.configuration.ui.can.not.parse.version", output);
      LOG.debug(message);
      throw new ExecutionException(message);
    }

    // For "Behat version 3.0.12-dev", this takes "3.0.12-dev", and the split below returns
    // "3.0.12".
    String v = split.get(split.size() - 1).trim();
    // drop any suffix after '-'
    v = StringUtil.split(v, "-").get(0);
    return v.trim();
  }

  @Nullable
  public static String getPathToBehatExecutable(@NotNull String behatName, @Nullable String behatPath) {
    final String path = StringUtil.notNullize(behatPath);
    // Only "Local" paths that are not .phar archives are resolved; every other case returns the
    // path as given, with null turned into an empty string.
    if (StringUtil.equals(behatName, "Local") && !StringUtil.endsWith(path, ".phar")) {
      String vendor = path;
      // The path itself and then up to two parents are tested, so "/p/vendor/bin/behat" goes to
      // "/p/vendor/bin" and then "/p/vendor", which matches.
      for (int i = 0; i < 2; ++i) { // look at most two levels up
        if (isVendorDir(vendor)) {
          break;
        }
        vendor = PathUtil.getParentPath(vendor);
      }
      if (isVendorDir(vendor)) {
        // Inside a vendor dir, the Composer-installed binary at vendor/behat/behat/bin/behat wins
        // over the configured path.
        final VirtualFile vendorBehatBinary = PhpRunUtil.findFile(FileUtil.join(vendor, "behat", "behat", "bin", "behat"));
        if (vendorBehatBinary != null) {
          return vendorBehatBinary.getPath();
        }
      }

      // For "/p/bin/behat" the parent folder is "bin", so the path is taken as the binary; for
      // "/p/behat" the binary is looked for at "/p/behat/bin/behat".
      final String lastFolderName = PathUtil.getFileName(PathUtil.getParentPath(path));
      final String pathToBinary;
      if (FileUtil.namesEqual(lastFolderName, "bin")) {
        pathToBinary = path;
      } else {
        // Trimming a trailing '/' keeps the join from producing a doubled separator.
        pathToBinary = FileUtil.join(StringUtil.trimEnd(path, "/"), "bin", "behat");
      }
      final VirtualFile behatBinary = PhpRunUtil.findFile(pathToBinary);
      return behatBinary == null ? null : behatBinary.getPath();
    }
    return path;
  }

  private static boolean isVendorDir(@NotNull String parent) {
    // Compares only the last path segment with "vendor", using the platform's file-name case
    // rules.
    return FileUtil.namesEqual(PathUtil.getFileName(parent), "vendor");
  }
}
