/*
 * Shows the PHP version with an information icon, or the "not installed" message with an error
 * icon when the version is null.
 */
package com.jetbrains.php.ui;

import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.Nullable;

public class PhpVersionLabel extends JBLabel {

  private String myVersion = null;
  private final boolean myAllowNoVersion = false;

  @Nullable
  public String getVersion() {
    return myVersion;
  }

  public void setVersion(@Nullable String version) {
    myVersion = version;
    // The icon follows the stored version, so setVersion(null) shows the error icon.
    setIcon(myVersion == null ? UIUtil.getBalloonErrorIcon() : UIUtil.getBalloonInformationIcon());
    if (version != null) {
      setText(PhpBundle.message("PhpInterpreterConfigurable.php.version", version));
    }
    else {
      setText(PhpBundle.message("PhpInterpreterConfigurable.php.version", PhpBundle.message("PhpInterpreterConfigurable.not.installed")));
    }
  }
}
