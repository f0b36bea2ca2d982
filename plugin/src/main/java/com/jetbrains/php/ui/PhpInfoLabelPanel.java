package com.jetbrains.php.ui;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.config.PhpInfoValidationMessage;

import java.awt.LayoutManager;

import javax.swing.Icon;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A panel that shows one information or validation message: an icon and an HTML title.
 */
public abstract class PhpInfoLabelPanel extends JPanel {

  protected PhpInfoLabelPanel(LayoutManager layout) {
    super(layout);
  }

  @NotNull
  public static PhpInfoLabelPanel create(@NotNull PhpInfoValidationMessage message) {
    return create(message.getText(), message.getType().getIcon(), message.getAdditionalInformation(),
                  message.isExpandedByDefault());
  }

  /**
   * The additional information, when there is any, is shown below the title.
   */
  @NotNull
  public static PhpInfoLabelPanel create(@NotNull String title, @NotNull Icon icon, @Nullable String additionalInfo,
                                         boolean adjustWindow) {
    String text = StringUtil.isEmpty(additionalInfo) ? title : title + "<br>" + additionalInfo;
    return new PhpSimpleInfoLabelPanel(text, icon);
  }
}
