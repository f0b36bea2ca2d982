/*
 * Enumerates the three PHP type kinds a new-class action can create, each holding a triple of a
 * short label, an icon and a longer display name.
 */
package com.jetbrains.php.actions.newClassDataProvider;

import com.intellij.openapi.util.Trinity;
import com.jetbrains.php.PhpIcons;

import javax.swing.Icon;

public enum ClassCreationType {
  CLASS(new Trinity<>("Class", PhpIcons.CLASS, "PHP Class")),
  INTERFACE(new Trinity<>("Interface",PhpIcons.INTERFACE, "PHP Interface")),
  TRAIT(new Trinity<>("Trait",PhpIcons.TRAIT, "PHP Trait")),;


  private Trinity<String, Icon, String> myTrinity;

  ClassCreationType(Trinity<String, Icon, String> trinity) {
    myTrinity = trinity;
  }

  public Trinity<String, Icon, String> getTrinity() {
    return myTrinity;
  }
}
