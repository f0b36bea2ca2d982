/*
 * Runs the platform's basic DOM checks over every Phing predefined element and lists them under
 * the Phing inspection group. The fixed short name identifies the inspection in profiles and
 * suppressions.
 */
package com.jetbrains.php.phing.dom;

import com.intellij.util.xml.highlighting.BasicDomElementsInspection;
import com.jetbrains.php.phing.PhingBundle;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedElement;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class PhingDomInspection extends BasicDomElementsInspection<PhingPredefinedElement> {

  public PhingDomInspection() {
    super(PhingPredefinedElement.class);
  }

  @Override
  @Nls
  @NotNull
  public String getGroupDisplayName() {
    return PhingBundle.message("phing.inspection.group.name");
  }

  @NonNls
  @NotNull
  @Override
  public String getShortName() {
    return "PhingDomInspection";
  }
}
