/*
 * Dialog for choosing a custom PHP_CodeSniffer ruleset, given either as an XML file or as a
 * directory that holds ruleset.xml. validatePath rejects empty paths. For a local interpreter it
 * then checks on disk that the path exists and is either a directory containing ruleset.xml or a
 * file ending in .xml or .dist. isCodingStandardFile is also exposed as a static helper.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.tools.quality.CustomRulesSetupDialog;

import java.awt.Component;
import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCSCustomRulesSetupDialog extends CustomRulesSetupDialog {
  private static final String RULE_SET_FILE = "ruleset.xml";

  protected PhpCSCustomRulesSetupDialog(@Nullable final Project project,
                                     @Nullable final PhpInterpreter phpInterpreter,
                                     @NotNull final Component parent,
                                     @NotNull final String rulesetPath) {
    super(project, phpInterpreter, parent, rulesetPath, true);
  }

  @Override
  protected boolean containsRulesetXml(@Nullable final VirtualFile file) {
    // A null file, for example a directory the virtual file system could not find, counts as
    // having no ruleset.
    if (file == null) {
      return false;
    }
    if (!file.isDirectory()) {
      // A plain file qualifies by its extension alone, whatever its name.
      return isCodingStandardFile(file.getPath());
    }
    // Only direct children are searched, so a ruleset.xml inside a subdirectory is not found.
    for (final VirtualFile folderChild : file.getChildren()) {
      if (RULE_SET_FILE.equals(folderChild.getName())) {
        return true;
      }
    }
    return false;
  }

  @Nullable
  @Override
  protected ValidationInfo validatePath(final String path) {
    if (path == null || path.isEmpty()) {
      return new ValidationInfo("The path must not be empty.", myTopPanel);
    }
    // Paths for a remote interpreter are not looked up on the local disk and pass once they are
    // non-empty.
    if (!myIsRemote) {
      final File physicalFile = new File(path);
      if (!physicalFile.exists()) {
        return new ValidationInfo("File not found.", myTopPanel);
      }
      if (physicalFile.isDirectory()) {
        // The lookup refreshes the virtual file system, so a directory created outside the IDE can
        // still be found.
        if (!containsRulesetXml(VfsUtil.findFileByIoFile(physicalFile, true))) {
          return new ValidationInfo("The directory doesn't contain ruleset.xml");
        }
      } else if (!isCodingStandardFile(path)) {
        return new ValidationInfo(PhpBundle.message("quality.tool.phpcs.custom.rules.validation.not.xml"));
      }
    }
    return null;
  }

  public static boolean isCodingStandardFile(@NotNull final String path) {
    // Extensions are compared ignoring case, so ruleset.XML and phpcs.xml.dist both pass, while a
    // path without an extension fails.
    final String extension = FileUtilRt.getExtension(path);
    return StringUtil.equalsIgnoreCase(extension, "xml") || StringUtil.equalsIgnoreCase(extension, "dist");
  }
}
