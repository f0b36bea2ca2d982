/*
 * Holds three visibility flags that decide which class members the unused declaration inspection
 * reports. It moves them between the settings XML, the options pane and the report check.
 * readSettings and writeSettings use "option" elements named after the fields. The pane's checkbox
 * ids are those same field names, which the OptionController from fieldsOf binds to, so renaming a
 * field changes both the stored name and the binding.
 */
package com.jetbrains.php.lang.inspections.reference;

import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.options.OptionController;
import com.jetbrains.php.PhpBundle;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

import static com.intellij.codeInspection.options.OptPane.checkbox;
import static com.intellij.codeInspection.options.OptPane.pane;

/** Which class members the unused declaration inspection reports, by visibility; kept in its settings as option elements. */
public class PhpMembersToReportOptionsPanel {
  public boolean REPORT_PUBLIC = true;
  public boolean REPORT_PROTECTED = true;
  public boolean REPORT_PRIVATE = true;

  /** Whether members of the visibility ("public", "protected" or "private") are reported. */
  public boolean isToReport(@NotNull String visibility) {
    // Any string other than "protected" or "private" falls back to REPORT_PUBLIC, including
    // "public" and unknown values.
    return switch (visibility) {
      case "protected" -> REPORT_PROTECTED;
      case "private" -> REPORT_PRIVATE;
      default -> REPORT_PUBLIC;
    };
  }

  public void readSettings(@NotNull Element node) {
    // Options missing from the node keep their current values, which default to true. parseBoolean
    // turns a missing value, or any value other than "true" in any case, into false.
    for (Object child : node.getChildren("option")) {
      Element option = (Element)child;
      String value = option.getAttributeValue("value");
      // String.valueOf turns a missing name attribute into "null", so the switch does not throw
      // and falls through to the default branch.
      switch (String.valueOf(option.getAttributeValue("name"))) {
        case "REPORT_PUBLIC" -> REPORT_PUBLIC = Boolean.parseBoolean(value);
        case "REPORT_PROTECTED" -> REPORT_PROTECTED = Boolean.parseBoolean(value);
        case "REPORT_PRIVATE" -> REPORT_PRIVATE = Boolean.parseBoolean(value);
        default -> { }
      }
    }
  }

  /**
   * Appends to the node without clearing it, so writing twice to the same node repeats each
   * option. readSettings would then keep the last one.
   */
  public void writeSettings(@NotNull Element node) {
    writeOption(node, "REPORT_PUBLIC", REPORT_PUBLIC);
    writeOption(node, "REPORT_PROTECTED", REPORT_PROTECTED);
    writeOption(node, "REPORT_PRIVATE", REPORT_PRIVATE);
  }

  private static void writeOption(@NotNull Element node, @NotNull String name, boolean value) {
    node.addContent(new Element("option").setAttribute("name", name).setAttribute("value", String.valueOf(value)));
  }

  public @NotNull OptPane getOptionsPane() {
    return pane(checkbox("REPORT_PUBLIC", PhpBundle.message("members.to.report.public")),
                checkbox("REPORT_PROTECTED", PhpBundle.message("members.to.report.protected")),
                checkbox("REPORT_PRIVATE", PhpBundle.message("members.to.report.private")));
  }

  public @NotNull OptionController getOptionController() {
    return OptionController.fieldsOf(this);
  }
}
