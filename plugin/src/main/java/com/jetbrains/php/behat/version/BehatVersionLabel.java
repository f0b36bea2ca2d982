/*
 * A label that shows the detected Behat version with an information icon, or a not-installed
 * message with an error icon.
 */
package com.jetbrains.php.behat.version;

import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.behat.BehatBundle;

import org.jetbrains.annotations.Nullable;

public class BehatVersionLabel extends JBLabel {

  /**
   * Null means no version was found.
   */
  private String myVersion = null;

  @Nullable
  public String getVersion() {
    return myVersion;
  }

  /**
   * A null version shows the not-installed text inside the same version message, and getVersion
   * then returns null.
   */
  public void setVersion(@Nullable String version) {
    myVersion = version;
    setIcon(version == null ? UIUtil.getBalloonErrorIcon() : UIUtil.getBalloonInformationIcon());
    if (version != null) {
      setText(BehatBundle.message("php.behat.configuration.ui.version", version));
    }
    else {
      setText(BehatBundle.message("php.behat.configuration.ui.version", BehatBundle.message("php.behat.configuration.ui.not.installed")));
    }
  }
}
