/*
 * Describes one kind of PHP type that can be created as a triple of display name, icon and
 * template name. Three predefined kinds are grouped for callers that list them.
 */
package com.jetbrains.php.actions.newClassDataProvider;

import com.intellij.openapi.util.Trinity;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIcons;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class ClassCreationType extends Trinity<String, Icon, String> {

  public static final ClassCreationType CLASS = new ClassCreationType("Class", PhpIcons.CLASS, "PHP Class");
  public static final ClassCreationType INTERFACE = new ClassCreationType("Interface", PhpIcons.INTERFACE, "PHP Interface");
  public static final ClassCreationType TRAIT = new ClassCreationType("Trait", PhpIcons.TRAIT, "PHP Trait");

  /**
   * Holds the three predefined kinds in declaration order: class, interface, trait.
   */
  public static final Collection<ClassCreationType> BUNDLED = ContainerUtil.newSmartList(CLASS, INTERFACE, TRAIT);

  public ClassCreationType(@NotNull String name, @NotNull Icon icon, @NotNull String templateName) {
    super(name, icon, templateName);
  }

  /**
   * Each getter returns one slot of the triple: first is the name, second the icon, third the
   * template name.
   */
  @NotNull
  public String getName() {
    return first;
  }

  @NotNull
  public Icon getIcon() {
    return second;
  }

  @NotNull
  public String getTemplateName() {
    return third;
  }
}
