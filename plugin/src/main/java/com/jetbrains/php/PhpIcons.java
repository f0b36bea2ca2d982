/*
 * Holds the PHP plugin's icon constants, each taken from the platform icon set, from the separate
 * icons.PhpIcons holder, or built by stacking a marker over a base icon. Composite icons are
 * LayeredIcon instances whose layers are filled in static blocks, with layer 0 as the base and
 * higher layers painted over it. Static fields and static blocks run in textual order, so each
 * base icon must be assigned above the block that reads it. withAttribute swaps a class or
 * interface icon for an attribute variant when the class carries the Attribute attribute. The
 * deprecated fields are aliases that point at icons defined elsewhere.
 */
package com.jetbrains.php;

import com.intellij.icons.AllIcons;
import com.intellij.ui.IconManager;
import com.intellij.ui.LayeredIcon;
import com.intellij.ui.PlatformIcons;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Custom PHP icons.
 */
public final class PhpIcons {

  /**
   * Only static constants and a static helper live here, so no instances are created.
   */
  private PhpIcons() {}

  /**
   * The fully qualified icons.PhpIcons is needed because the simple name PhpIcons would refer to
   * this class itself.
   */
  public static final Icon PHP_FILE = icons.PhpIcons.PhpIcon;
  /**
   * Base layer for FINAL_CLASS, STATIC_CLASS, PHP_TEST_CLASS and, through it, FINAL_TEST_CLASS, so
   * it must stay above their initializers.
   */
  public static final Icon CLASS = IconManager.getInstance().getPlatformIcon(PlatformIcons.Class);
  /**
   * @deprecated use {@link #CLASS} instead
   */
  @SuppressWarnings("unused")
  @Deprecated(forRemoval = true)
  public static final Icon CLASS_ICON = CLASS;
  /**
   * @deprecated use {@link com.intellij.util.PlatformIcons#CLASS_INITIALIZER} instead
   */
  @SuppressWarnings("unused")
  @Deprecated(forRemoval = true)
  public static final Icon CLASS_INITIALIZER = com.intellij.util.PlatformIcons.CLASS_INITIALIZER;
  public static final Icon ALIAS = AllIcons.Nodes.Alias;
  public static final Icon ABSTRACT_CLASS = com.intellij.util.PlatformIcons.ABSTRACT_CLASS_ICON;
  public static final Icon ADD_CLASS_ICON = com.intellij.util.IconUtil.getAddClassIcon();
  public static final Icon HIDE_EMPTY_SUPERGLOBALS = icons.PhpIcons.Hide_empty_superglobals;
  /**
   * Declared as Icon, so the static block below casts it back to LayeredIcon; layer 0 is the class
   * icon and layer 1 the final mark drawn over it.
   */
  public static final Icon FINAL_CLASS = new LayeredIcon(2);

  static {
    ((LayeredIcon) FINAL_CLASS).setIcon(CLASS, 0);
    ((LayeredIcon) FINAL_CLASS).setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.FinalMark), 1);
  }
  public static final Icon READONLY_CLASS = icons.PhpIcons.ClassReadOnly;
  public static final Icon INTERFACE_ATTRIBUTE = icons.PhpIcons.InterfaceAttribute;
  public static final Icon CLASS_ATTRIBUTE = icons.PhpIcons.AttributeClass;
  /**
   * Same two-layer pattern as FINAL_CLASS, with the static mark over the class icon.
   */
  public static final Icon STATIC_CLASS = new LayeredIcon(2);

  static {
    ((LayeredIcon) STATIC_CLASS).setIcon(CLASS, 0);
    ((LayeredIcon) STATIC_CLASS).setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.StaticMark), 1);
  }

  public static final Icon EXCEPTION = com.intellij.util.PlatformIcons.EXCEPTION_CLASS_ICON;

  /**
   * Its base, EXCEPTION, is assigned just above, so the block below sees a non-null icon for layer
   * 0.
   */
  public static final Icon FINAL_EXCEPTION = new LayeredIcon(2);
  public static final Icon ABSTRACT_EXCEPTION = AllIcons.Nodes.AbstractException;

  static {
    ((LayeredIcon) FINAL_EXCEPTION).setIcon(EXCEPTION, 0);
    ((LayeredIcon) FINAL_EXCEPTION).setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.FinalMark), 1);
  }
  public static final Icon INTERFACE = IconManager.getInstance().getPlatformIcon(PlatformIcons.Interface);
  public static final Icon TRAIT = icons.PhpIcons.Trait;
  public static final Icon VARIABLE = AllIcons.Nodes.Gvariable;
  public static final Icon PARAMETER = IconManager.getInstance().getPlatformIcon(PlatformIcons.Parameter);
  public static final Icon METHOD = IconManager.getInstance().getPlatformIcon(PlatformIcons.Method);
  /**
   * @deprecated use {@link #METHOD} instead
   */
  @SuppressWarnings("unused")
  @Deprecated(forRemoval = true)
  public static final Icon METHOD_ICON = METHOD;

  public static final Icon FUNCTION = icons.PhpIcons.PhpFunction;
  /**
   * @deprecated use {@link com.intellij.util.PlatformIcons#FUNCTION_ICON} instead
   */
  @SuppressWarnings("unused")
  @Deprecated(forRemoval = true)
  public static final Icon FUNCTION_ICON = com.intellij.util.PlatformIcons.FUNCTION_ICON;

  /**
   * Filled below with METHOD as the base and the static mark on top.
   */
  public static final Icon STATIC_METHOD = new LayeredIcon(2);

  static {
    ((LayeredIcon) STATIC_METHOD).setIcon(METHOD, 0);
    ((LayeredIcon) STATIC_METHOD).setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.StaticMark), 1);
  }
  public static final Icon ABSTRACT_METHOD = AllIcons.Nodes.AbstractMethod;

  /**
   * Declared as LayeredIcon rather than Icon, so its static block calls setIcon without a cast.
   */
  public static final LayeredIcon ABSTRACT_STATIC_METHOD = new LayeredIcon(2);

  static {
    // ABSTRACT_METHOD is assigned directly above; moving this block higher would put a null base
    // into layer 0.
    ABSTRACT_STATIC_METHOD.setIcon(ABSTRACT_METHOD, 0);
    ABSTRACT_STATIC_METHOD.setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.StaticMark), 1);
  }
  public static final LayeredIcon FINAL_METHOD = new LayeredIcon(2);

  static {
    FINAL_METHOD.setIcon(METHOD, 0);
    FINAL_METHOD.setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.FinalMark), 1);
  }
  /**
   * Three layers: the method icon, then the final mark, then the static mark, painted in that
   * index order.
   */
  public static final LayeredIcon FINAL_STATIC_METHOD = new LayeredIcon(3);

  static {
    FINAL_STATIC_METHOD.setIcon(METHOD, 0);
    FINAL_STATIC_METHOD.setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.FinalMark), 1);
    FINAL_STATIC_METHOD.setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.StaticMark), 2);
  }
  public static final Icon FIELD = IconManager.getInstance().getPlatformIcon(PlatformIcons.Property);
  /**
   * @deprecated use {@link com.intellij.util.PlatformIcons#FIELD_ICON} instead
   */
  @SuppressWarnings("unused")
  @Deprecated(forRemoval = true)
  public static final Icon FIELD_ICON = com.intellij.util.PlatformIcons.FIELD_ICON;

  /**
   * Its layers are set in a static block further down, after NAMESPACE; until that block runs,
   * this icon has no layers set.
   */
  public static final Icon STATIC_FIELD = new LayeredIcon(2);

  public static final Icon READONLY_FIELD = icons.PhpIcons.PropertyReadOnly;
  public static final Icon CONSTANT = AllIcons.Nodes.Constant;
  /**
   * Final mark over the constant icon, filled in the following static block.
   */
  public static final Icon FINAL_CONSTANT = new LayeredIcon(2);

  static {
    ((LayeredIcon) FINAL_CONSTANT).setIcon(CONSTANT, 0);
    ((LayeredIcon) FINAL_CONSTANT).setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.FinalMark), 1);
  }
  public static final Icon NAMESPACE = IconManager.getInstance().getPlatformIcon(PlatformIcons.Package);

  static {
    ((LayeredIcon) STATIC_FIELD).setIcon(FIELD, 0);
    ((LayeredIcon) STATIC_FIELD).setIcon(IconManager.getInstance().getPlatformIcon(PlatformIcons.StaticMark), 1);
  }
  public static final Icon PUBLIC = com.intellij.util.PlatformIcons.PUBLIC_ICON;
  /**
   * @deprecated use {@link #PUBLIC} instead
   */
  @SuppressWarnings("unused")
  @Deprecated(forRemoval = true)
  public static final Icon PUBLIC_ICON = PUBLIC;

  public static final Icon PROTECTED = IconManager.getInstance().getPlatformIcon(PlatformIcons.Protected);
  public static final Icon PRIVATE = IconManager.getInstance().getPlatformIcon(PlatformIcons.Private);
  public static final Icon OVERRIDES = AllIcons.Gutter.OverridingMethod;
  public static final Icon IMPLEMENTS = AllIcons.Gutter.ImplementingMethod;
  public static final Icon OVERRIDEN = AllIcons.Gutter.OverridenMethod;
  public static final Icon IMPLEMENTED = AllIcons.Gutter.ImplementedMethod;
  public static final Icon CONSTRUCTOR = icons.PhpIcons.Constructor;
  public static final Icon INCLUDE = AllIcons.FileTypes.AddAny;
  public static final Icon PROJECT_ICON = AllIcons.Nodes.IdeaProject;
  public static final Icon WAITING = AllIcons.Process.Step_passive;

  public static final Icon PHP_LOCAL = icons.PhpIcons.PhpLocal;
  public static final Icon PHP_REMOTE = icons.PhpIcons.PhpRemote;
  public static final Icon LISTEN_DEBUG_ON = icons.PhpIcons.Debug_listen_on;
  public static final Icon LISTEN_DEBUG_OFF = icons.PhpIcons.Debug_listen_off;
  public static final Icon PHP_REMOTE_DEBUG = icons.PhpIcons.Run_remote_debug;
  public static final Icon RUN_WEB_APP = icons.PhpIcons.Run_web_app;
  public static final Icon RUN_PARA_TEST = icons.PhpIcons.RunParatest;
  public static final Icon RUN_HTTP_REQUEST = icons.PhpIcons.Run_http_request;
  public static final Icon XDEBUG_LOGO = icons.PhpIcons.Xdebug_logo;
  public static final Icon PROFILER_SNAPSHOT_FILE_TYPE = icons.PhpIcons.Profiler_file_type;
  public static final Icon PHPUNIT = icons.PhpIcons.Phpunit;
  public static final Icon VALIDATION_FAILED = AllIcons.General.BalloonError;
  public static final Icon VALIDATION_OK = AllIcons.RunConfigurations.TestPassed;

  public static final Icon SHOW_VALUES_ADDRESSES = icons.PhpIcons.Debug_show_addresses;
  public static final Icon SHOW_EMPTY_SUPERGLOBALS = icons.PhpIcons.Show_empty_superglobals;
  public static final Icon ADD_TO_SKIP_LIST = icons.PhpIcons.Add_to_skip_list2;

  public static final Icon PHPUNIT_TEST_MARK = AllIcons.RunConfigurations.TestMark;
  /**
   * Reuses the same icon object as PHP_FILE.
   */
  public static final Icon PHP_CONTROL_FLOW_VIEWER = icons.PhpIcons.PhpIcon;
  public static final Icon REFRESH = AllIcons.Actions.Refresh;
  /**
   * The varargs LayeredIcon constructor stacks its arguments in order, so the test mark is drawn
   * over the PHP file icon.
   */
  public static final Icon PHP_TEST_FILE = new LayeredIcon(PHP_FILE, PHPUNIT_TEST_MARK);
  public static final Icon PHP_TEST_METHOD = new LayeredIcon(METHOD, PHPUNIT_TEST_MARK);
  public static final Icon PHP_TEST_CLASS = new LayeredIcon(CLASS, PHPUNIT_TEST_MARK);
  /**
   * Layers the final mark over PHP_TEST_CLASS, which is itself a layered icon, giving class, test
   * mark and final mark.
   */
  public static final Icon FINAL_TEST_CLASS = new LayeredIcon(PHP_TEST_CLASS, IconManager.getInstance().getPlatformIcon(PlatformIcons.FinalMark));
  /**
   * Uses the platform abstract class icon as the base rather than the ABSTRACT_CLASS field.
   */
  public static final Icon ABSTRACT_TEST_CLASS = new LayeredIcon(
    IconManager.getInstance().getPlatformIcon(PlatformIcons.AbstractClass),
    PHPUNIT_TEST_MARK
  );
  /**
   * Test mark over the platform XML file type icon.
   */
  public static final Icon PHPUNIT_CONFIGURATION_FILE = new LayeredIcon(AllIcons.FileTypes.Xml, PHPUNIT_TEST_MARK);
  /**
   * @deprecated use {@link com.intellij.util.PlatformIcons#VARIABLE_WRITE_ACCESS} instead
   */
  @SuppressWarnings("unused")
  @Deprecated(forRemoval = true)
  public static final Icon VARIABLE_WRITE_ACCESS = com.intellij.util.PlatformIcons.VARIABLE_WRITE_ACCESS;
  /**
   * @deprecated use {@link com.intellij.util.PlatformIcons#WEB_ICON} instead
   */
  @SuppressWarnings("unused")
  @Deprecated(forRemoval = true)
  public static final Icon WEB_ICON = com.intellij.util.PlatformIcons.WEB_ICON;

  /**
   * Returns the given icon unchanged when the class has no attribute named \Attribute. Otherwise
   * the reference check picks INTERFACE_ATTRIBUTE only for the exact INTERFACE instance. Any other
   * icon, such as FINAL_CLASS, TRAIT or a layered variant, becomes CLASS_ATTRIBUTE, so modifier
   * marks carried by the passed icon are dropped.
   */
  public static Icon withAttribute(@NotNull PhpClass phpClass, @NotNull Icon icon) {
    if (phpClass.getAttributes("\\Attribute").isEmpty()) {
      return icon;
    }

    return icon == INTERFACE ? INTERFACE_ATTRIBUTE : CLASS_ATTRIBUTE;
  }
}
