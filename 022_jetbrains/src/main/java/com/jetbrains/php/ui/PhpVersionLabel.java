/*
 * Label that shows a PHP version with an information icon. When the version is null it shows an
 * error icon and a not-installed message instead.
 */
package com.jetbrains.php.ui;

import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.Nullable;

public class PhpVersionLabel extends JBLabel {

  private String myVersion = null;
  private boolean myAllowNoVersion = false;

  @Nullable
  public String getVersion() {
    return myVersion;
  }

  public void setVersion(@Nullable String version) {
    myVersion = version;
    // A null version puts the not-installed text into the same version message template.
    setIcon(version == null ? UIUtil.getBalloonErrorIcon() : UIUtil.getBalloonInformationIcon());

    if (version != null) {
      setText(PhpBundle.message("PhpInterpreterConfigurable.php.version", version));
    }
    else {
      setText(PhpBundle.message("PhpInterpreterConfigurable.php.version", PhpBundle.message("PhpInterpreterConfigurable.not.installed")));
    }
  }
}
