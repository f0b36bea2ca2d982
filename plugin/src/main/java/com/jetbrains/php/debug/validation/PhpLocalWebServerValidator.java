/*
 * Fills in the local-folder details for PhpWebServerValidator: a blank URL fails the configuration
 * check, the URL itself serves as the web path to the validation folder, and a script that cannot
 * be found gives a FAIL message.
 */
package com.jetbrains.php.debug.validation;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpInfoValidationMessage;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Validates a web server that serves a local folder: the script is written straight into the
 * folder and requested at the URL the user gave for it.
 */
public class PhpLocalWebServerValidator extends PhpWebServerValidator {
  private final String myUrl;

  public PhpLocalWebServerValidator(@NotNull Project project, @Nullable String url) {
    super(project);
    // A null or whitespace-only URL becomes "" here (for example "  " trims to ""), so the empty
    // check in validateWebServerConfiguration catches both.
    myUrl = StringUtil.notNullize(url).trim();
  }

  @Nullable
  @Override
  protected String validateWebServerConfiguration(@NotNull VirtualFile baseDir, @NotNull JComponent parentComponent) {
    return myUrl.isEmpty() ? PhpBundle.message("php.web.server.validation.local.url.is.empty") : null;
  }

  @Override
  protected String getWebPathToValidationDir(@NotNull VirtualFile baseDir) {
    // baseDir is not used; every folder maps to the same user-given URL.
    return myUrl;
  }

  @NotNull
  @Override
  protected PhpInfoValidationMessage getMessageForNotAFileException(@NotNull String presentableUrl,
                                                                    @NotNull String webPath,
                                                                    @Nullable String details) {
    // The message names both the local location and the web path that were tried; details may be
    // null.
    return new PhpInfoValidationMessage(PhpInfoValidationMessage.MessageType.FAIL,
                                        PhpBundle.message("php.web.server.validation.local.script.not.found", presentableUrl, webPath),
                                        details);
  }
}
