package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.ui.PhpInfoLabelPanel;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the line under the interpreter path that names the loaded configuration file (php.ini)
 * with a link to open it, or says that none is loaded with a link that explains the fix.
 */
public final class PhpConfigurationFilePanelGenerator {
  private PhpConfigurationFilePanelGenerator() {
  }

  /**
   * @return null while no interpreter information is loaded
   */
  @Nullable
  public static PhpInfoLabelPanel createConfigurationFileInfo(@Nullable PhpInfo info,
                                                              @Nullable String configurationDirectory,
                                                              @NotNull PhpConfigurationFileAction openAction,
                                                              @NotNull PhpConfigurationFileAction fixAction) {
    if (info == null) return null;
    final String file = info.getConfigurationFile();
    final boolean found = StringUtil.isNotEmpty(file);
    final String text = found
                        ? PhpBundle.message("PhpInterpreterConfigurable.configuration.file", file)
                        : PhpBundle.message("PhpInterpreterConfigurable.configuration.file.none",
                                            StringUtil.notNullize(configurationDirectory));
    final PhpConfigurationFileAction action = found ? openAction : fixAction;
    PhpInfoLabelPanel panel = new PhpInfoLabelPanel(new FlowLayout(FlowLayout.LEFT, 5, 0)) {
    };
    JLabel label = new JLabel("<html>" + text);
    label.setIcon(found ? UIUtil.getBalloonInformationIcon() : UIUtil.getBalloonWarningIcon());
    panel.add(label);
    JButton link = new JButton(action.getName());
    link.addActionListener(e -> action.run(found ? file : null));
    panel.add(link);
    return panel;
  }
}
