/*
 * Plugs Behat into the shared PHP test-framework version detector. It supplies the option list,
 * display name and progress title, and turns the version output into a bare number such as
 * "3.0.12". A separate static helper resolves which Behat executable a settings path points to.
 * For local settings it prefers a binary found under a vendor directory.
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
	private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.behat.version.BehatVersionDetector");

	private static final String[] VERSION_OPTIONS = new String[]{"--no-colors", "--version"};
	/**
	 * Compared case-insensitively with the first output token, so "Behat" and "behat" both pass.
	 */
	private static final String VERSION_PREFIX = "behat";

	/**
	 * Created lazily on the first getInstance call and reused afterward.
	 */
	private static BehatVersionDetector myInstance;

	public static BehatVersionDetector getInstance() {
		if (myInstance == null) {
			myInstance = new BehatVersionDetector();
		}
		return myInstance;
	}

	private static final String BEHAT = "Behat";

	@Override
	@NotNull
	protected String getPresentableName() {
		return BEHAT;
	}

	@NotNull
	@Override
	protected String[] getVersionOptions() {
		return VERSION_OPTIONS;
	}

	@Override
	@NotNull
	protected String getTitle() {
		return BehatBundle.message("php.behat.getting.behat.version");
	}

	/**
	 * Accepts output of two or more space-separated tokens whose first is "behat" in any case and
	 * whose last, once any "-" suffix is cut, starts with a digit. For example, "Behat version
	 * 3.0.12-dev" gives the tokens Behat, version and 3.0.12-dev, and returns "3.0.12". Any other
	 * shape, including null output, is logged at debug level and thrown as an ExecutionException.
	 */
	@NotNull
	@Override
	public String parse(@Nullable final String output) throws ExecutionException {
		List<String> versionTokens = StringUtil.split(StringUtil.notNullize(output).trim(), " ");

		if (versionTokens.size() < 2) {
			String message = BehatBundle.message("php.behat.configuration.ui.can.not.parse.version", output);
			LOG.debug(message);
			throw new ExecutionException(message);
		}

		String firstToken = versionTokens.get(0);
		if (!StringUtil.equalsIgnoreCase(firstToken, VERSION_PREFIX)) {
			String message = BehatBundle.message("php.behat.configuration.ui.can.not.parse.version", output);
			LOG.debug(message);
			throw new ExecutionException(message);
		}

		// last token holds the version; drop any "-suffix" such as "-dev"
		String version = versionTokens.get(versionTokens.size() - 1).trim();
		version = StringUtil.split(version, "-").get(0).trim();

		// The isEmpty check keeps charAt(0) from failing on an empty token.
		if (!version.isEmpty() && StringUtil.isDecimalDigit(version.charAt(0))) {
			return version;
		} else {
			String message = BehatBundle.message("php.behat.configuration.ui.can.not.parse.version", output);
			LOG.debug(message);
			throw new ExecutionException(message);
		}
	}

  /**
   * Only settings named "Local" with a non-.phar path are resolved, and those give an existing
   * file path or null. Any other path comes back as given, with null turned into an empty string.
   */
  @Nullable
  public static String getPathToBehatExecutable(@NotNull String behatName, @Nullable String behatPath) {
    final String path = StringUtil.notNullize(behatPath);
    if (StringUtil.equals(behatName, "Local") && !StringUtil.endsWith(path, ".phar")) {
      String vendor = path;
      // Checks the path, then its parent, and after the loop its grandparent. For example,
      // "/p/vendor/behat/behat" reaches "/p/vendor" and yields "/p/vendor/behat/behat/bin/behat"
      // if that file exists.
      for (int i = 0; i < 2; ++i) { // look at most two levels up
        if (isVendorDir(vendor)) {
          break;
        }
        vendor = PathUtil.getParentPath(vendor);
      }
      if (isVendorDir(vendor)) {
        final VirtualFile vendorBehatBinary = PhpRunUtil.findFile(FileUtil.join(vendor, "behat", "behat", "bin", "behat"));
        if (vendorBehatBinary != null) {
          return vendorBehatBinary.getPath();
        }
      }

      // A path whose parent folder is "bin", such as "/p/bin/behat", is taken as the binary
      // itself. Otherwise the path is treated as a directory, and "bin/behat" is appended after
      // any trailing slash is removed.
      final String lastFolderName = PathUtil.getFileName(PathUtil.getParentPath(path));
      final String pathToBinary;
      if (FileUtil.namesEqual(lastFolderName, "bin")) {
        pathToBinary = path;
      } else {
        pathToBinary = FileUtil.join(StringUtil.trimEnd(path, "/"), "bin", "behat");
      }
      final VirtualFile behatBinary = PhpRunUtil.findFile(pathToBinary);
      return behatBinary == null ? null : behatBinary.getPath();
    }
    return path;
  }

	/**
	 * Looks only at the last path component, using FileUtil's name comparison rules for letter
	 * case.
	 */
	private static boolean isVendorDir(@NotNull final String parent) {
		return FileUtil.namesEqual(PathUtil.getFileName(parent), "vendor");
	}
}
