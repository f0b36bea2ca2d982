/*
 * Groups the new-test actions under the PHP test file icon. The group hides itself in the
 * "GoToAction" place and otherwise lets NonTrivialActionGroup decide its visibility.
 */
package com.jetbrains.php.phpunit.codeGeneration;

import com.intellij.ide.actions.NonTrivialActionGroup;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpIcons;

public class PhpNewTestGroup extends NonTrivialActionGroup {
  public PhpNewTestGroup() {
    getTemplatePresentation().setIcon(PhpIcons.PHP_TEST_FILE);
  }

  @Override
  public void update(AnActionEvent e) {
    if (StringUtil.equals(e.getPlace(), "GoToAction")) {
      e.getPresentation().setVisible(false);
    }
    else {
      super.update(e);
    }
  }
}
