/*
 * Settings page for PHP_CodeSniffer that judges the chosen tool by the text it prints.
 * validateMessage accepts output that mentions PHP_CodeSniffer and carries a version of at least
 * 1.5.0, and it uses extractVersion to pull that number out. isValidToolFile accepts only files
 * whose names start with phpcs.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.tools.quality.QualityToolConfigurableForm;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCSConfigurableForm<C extends PhpCSConfiguration> extends QualityToolConfigurableForm<C> {

  public PhpCSConfigurableForm(@NotNull Project project,
                               @NotNull C configuration) {
    super(project, configuration, "PHP Code Sniffer", "phpcs");
  }

  @NotNull
  @Override
  public C getConfiguration() {
    return super.getConfiguration();
  }

  @Nls
  @Override
  public String getDisplayName() {
    return "Code Sniffer";
  }

  @Override
  public String getHelpTopic() {
    return "reference.settings.php.codesniffer";
  }

  @NotNull
  public String getId() {
    return PhpCSConfigurableForm.class.getName();
  }

  @NotNull
  @Override
  public Pair<Boolean, String> validateMessage(String message) {
    // Output that does not mention PHP_CodeSniffer is returned unchanged as a failure message.
    if (message.contains("PHP_CodeSniffer")) {
      final Version version = extractVersion(message);

      if (version == null) {
        return Pair.create(false, "Can not determine tool version, got '" + message + "'");
      }
      // Example: 1.4.8 compares below 1.5.0 and is rejected, while 2.0 parses as 2.0.0 and passes.
      if (version.compareTo(1, 5, 0) < 0) {
        return Pair.create(false, "Required PHP Code Sniffer version is 1.5.0 or later, found " + version.toString());
      }

      return Pair.create(true, "OK, " + message);
    }
    return Pair.create(false, message);
  }

  @Override
  public boolean isValidToolFile(final VirtualFile file) {
    return file.getName().startsWith("phpcs");
  }

  @Nullable
  private static Version extractVersion(String message) {
    // Keeps only the dotted digits after the last word version, so 'PHP_CodeSniffer version 3.5.4
    // (stable)' becomes '3.5.4'. Without a match the whole message stays, and parsing below
    // usually fails, giving null. An empty capture splits to one empty chunk, which also fails.
    message = message.replaceFirst(".*version ([\\d\\.]*).*", "$1").trim();
    String[] chunks = message.split("\\.");
    // Missing parts stay zero, so '3' gives 3.0.0, and chunks after the third are ignored.
    int major = 0, minor = 0, nano = 0;
    try {
      if (chunks.length > 0) {
        major = Integer.parseInt(chunks[0]);
        if (chunks.length > 1) {
          minor = Integer.parseInt(chunks[1]);
          if (chunks.length > 2) {
            nano = Integer.parseInt(chunks[2]);
          }
        }
      }
    } catch (NumberFormatException nfe) {
      return null;
    }
    return new Version(major, minor, nano);
  }
}
