/*
 * Supplies one shared set of icons for PHP elements, run and debug features and tests, taken from
 * the platform's AllIcons, the constants inherited from PlatformIcons, and the separately named
 * icons.PhpIcons class. Plain icons are assigned directly, and modifier variants are composed in
 * the static block by stacking a mark such as final or static over a base icon. Because the fields
 * are static finals filled in declaration order, each composite must come after the icons it
 * layers.
 */
package com.jetbrains.php;

import com.intellij.icons.AllIcons;
import com.intellij.ui.LayeredIcon;
import com.intellij.util.IconUtil;
import com.intellij.util.PlatformIcons;

import javax.swing.Icon;

/**
 * Implementing PlatformIcons lets the inherited constants such as CLASS_ICON, METHOD_ICON and
 * FIELD_ICON be used by simple name, and the private constructor keeps the class from being
 * instantiated.
 */
public class PhpIcons implements PlatformIcons {
  /**
   * The qualified name icons.PhpIcons is needed because the simple name PhpIcons here refers to
   * this class, not to that one.
   */
  public static final Icon PHP_FILE = icons.PhpIcons.Php_icon;
  public static final Icon FINAL_MARK = AllIcons.Nodes.FinalMark;
  public static final Icon STATIC_MARK = AllIcons.Nodes.StaticMark;
  public static final Icon CLASS = PhpIcons.CLASS_ICON;
  public static final Icon ALIAS = icons.PhpIcons.Alias;
  public static final Icon ABSTRACT_CLASS = PhpIcons.ABSTRACT_CLASS_ICON;
  /**
   * FINAL_CLASS is only allocated here with two empty layers; its layers are filled at the top of
   * the static block, after CLASS and FINAL_MARK have been assigned by the initializers above it.
   */
  public static final Icon FINAL_CLASS = new LayeredIcon(2);
  public static final Icon STATIC_CLASS;
  public static final Icon EXCEPTION;
  public static final Icon FINAL_EXCEPTION;
  public static final Icon INTERFACE;
  public static final Icon TRAIT;
  public static final Icon VARIABLE;
  public static final Icon PARAMETER;

  public static final Icon METHOD;
  public static final Icon FUNCTION;

  public static final Icon STATIC_METHOD;
  public static final Icon ABSTRACT_METHOD;
  /**
   * These three fields are declared as LayeredIcon, so setIcon is called on them without the casts
   * the Icon-typed composites need.
   */
  public static final LayeredIcon ABSTRACT_STATIC_METHOD;
  public static final LayeredIcon FINAL_METHOD;
  public static final LayeredIcon FINAL_STATIC_METHOD;
  public static final Icon FIELD;
  public static final Icon STATIC_FIELD;
  public static final Icon CONSTANT;
  public static final Icon NAMESPACE;
  public static final Icon PUBLIC;
  public static final Icon PROTECTED;
  public static final Icon PRIVATE;
  public static final Icon OVERRIDES;
  public static final Icon IMPLEMENTS;
  public static final Icon OVERRIDEN;
  public static final Icon IMPLEMENTED;
  public static final Icon CONSTRUCTOR;

  public static final Icon INCLUDE;
  public static final Icon PROJECT_ICON;

  public static final Icon WAITING;
  public static final Icon PHP_LOCAL;
  public static final Icon PHP_REMOTE;
  public static final Icon LISTEN_DEBUG_ON;
  public static final Icon LISTEN_DEBUG_OFF;
  public static final Icon PHP_REMOTE_DEBUG;
  public static final Icon RUN_WEB_APP;
  public static final Icon RUN_HTTP_REQUEST;
  public static final Icon XDEBUG_LOGO;
  public static final Icon PROFILER_SNAPSHOT_FILE_TYPE;

  public static final Icon PHPUNIT;

  public static final Icon VALIDATION_FAILED;
  public static final Icon VALIDATION_OK;

  public static final Icon SHOW_VALUES_ADDRESSES;
  public static final Icon HIDE_EMPTY_SUPERGLOBALS;
  public static final Icon ADD_TO_SKIP_LIST;

  public static final Icon PHPUNIT_TEST_MARK;
  public static final Icon REFRESH;
  public static final Icon PHP_TEST_FILE;
  public static final Icon PHP_TEST_METHOD;
  public static final Icon PHP_TEST_CLASS;
  public static final Icon PHPUNIT_CONFIGURATION_FILE;
  public static final Icon ADD_CLASS_ICON;

  static {
    ((LayeredIcon)FINAL_CLASS).setIcon(CLASS, 0);
    ((LayeredIcon)FINAL_CLASS).setIcon(FINAL_MARK, 1);
    STATIC_CLASS = new LayeredIcon(2);
    ((LayeredIcon)STATIC_CLASS).setIcon(CLASS, 0);
    ((LayeredIcon)STATIC_CLASS).setIcon(STATIC_MARK, 1);
    EXCEPTION = EXCEPTION_CLASS_ICON;
    FINAL_EXCEPTION = new LayeredIcon(2);
    ((LayeredIcon)FINAL_EXCEPTION).setIcon(EXCEPTION, 0);
    ((LayeredIcon)FINAL_EXCEPTION).setIcon(FINAL_MARK, 1);
    INTERFACE = INTERFACE_ICON;
    TRAIT = icons.PhpIcons.Trait;
    VARIABLE = icons.PhpIcons.Gvariable;
    PARAMETER = PARAMETER_ICON;

    METHOD = METHOD_ICON;
    FUNCTION = icons.PhpIcons.Php_function;

    STATIC_METHOD = new LayeredIcon(2);
    ((LayeredIcon)STATIC_METHOD).setIcon(METHOD, 0);
    ((LayeredIcon)STATIC_METHOD).setIcon(STATIC_MARK, 1);
    ABSTRACT_METHOD = AllIcons.Nodes.AbstractMethod;
    // Index 0 holds the base icon and higher indexes hold marks drawn over it, so a method icon
    // ends up with the static mark on top.
    ABSTRACT_STATIC_METHOD = new LayeredIcon(2);
    ABSTRACT_STATIC_METHOD.setIcon(ABSTRACT_METHOD, 0);
    ABSTRACT_STATIC_METHOD.setIcon(STATIC_MARK, 1);
    FINAL_METHOD = new LayeredIcon(2);
    FINAL_METHOD.setIcon(METHOD, 0);
    FINAL_METHOD.setIcon(FINAL_MARK, 1);
    // Three layers are allocated because this icon carries two marks over the method icon, the
    // final mark at 1 and the static mark at 2; a size of 2 would leave no slot for index 2.
    FINAL_STATIC_METHOD = new LayeredIcon(3);
    FINAL_STATIC_METHOD.setIcon(METHOD, 0);
    FINAL_STATIC_METHOD.setIcon(FINAL_MARK, 1);
    FINAL_STATIC_METHOD.setIcon(STATIC_MARK, 2);

    FIELD = FIELD_ICON;
    STATIC_FIELD = new LayeredIcon(2);
    ((LayeredIcon)STATIC_FIELD).setIcon(FIELD, 0);
    ((LayeredIcon)STATIC_FIELD).setIcon(STATIC_MARK, 1);

    CONSTANT = icons.PhpIcons.Constant;
    NAMESPACE = PACKAGE_ICON;
    PUBLIC = PUBLIC_ICON;
    PROTECTED = PROTECTED_ICON;
    PRIVATE = PRIVATE_ICON;
    OVERRIDES = AllIcons.Gutter.OverridingMethod;
    IMPLEMENTS = AllIcons.Gutter.ImplementingMethod;

    OVERRIDEN = AllIcons.Gutter.OverridenMethod;
    IMPLEMENTED = AllIcons.Gutter.ImplementedMethod;
    CONSTRUCTOR = icons.PhpIcons.Constructor;
    INCLUDE = icons.PhpIcons.Include;
    PROJECT_ICON = AllIcons.Nodes.IdeaProject;

    WAITING = AllIcons.Process.Step_passive;
    PHP_LOCAL = icons.PhpIcons.Php_local;
    PHP_REMOTE = icons.PhpIcons.Php_remote;
    LISTEN_DEBUG_ON = icons.PhpIcons.Debug_listen_on;
    LISTEN_DEBUG_OFF = icons.PhpIcons.Debug_listen_off;
    PHP_REMOTE_DEBUG = icons.PhpIcons.Run_remote_debug;
    RUN_WEB_APP = icons.PhpIcons.Run_web_app;
    RUN_HTTP_REQUEST = icons.PhpIcons.Run_http_request;
    XDEBUG_LOGO = icons.PhpIcons.Xdebug_logo;
    PROFILER_SNAPSHOT_FILE_TYPE = icons.PhpIcons.Profiler_file_type;

    PHPUNIT = icons.PhpIcons.Phpunit;

    VALIDATION_FAILED = AllIcons.General.BalloonError;
    VALIDATION_OK = AllIcons.RunConfigurations.TestPassed;

    SHOW_VALUES_ADDRESSES = icons.PhpIcons.Debug_show_addresses;
    HIDE_EMPTY_SUPERGLOBALS = icons.PhpIcons.Hide_empty_superglobals;
    ADD_TO_SKIP_LIST = icons.PhpIcons.Add_to_skip_list2;

    PHPUNIT_TEST_MARK = AllIcons.RunConfigurations.TestMark;
    REFRESH = AllIcons.Actions.Refresh;
    // The varargs constructor creates one layer per argument in order, so the test mark sits over
    // the base icon as it does with setIcon.
    PHP_TEST_FILE = new LayeredIcon(PHP_FILE, PHPUNIT_TEST_MARK);
    PHP_TEST_METHOD = new LayeredIcon(METHOD, PHPUNIT_TEST_MARK);
    PHP_TEST_CLASS = new LayeredIcon(CLASS, PHPUNIT_TEST_MARK);
    // The PHPUnit configuration icon reuses the platform XML file-type icon as its base, marked
    // the same way as the test file, method and class icons.
    PHPUNIT_CONFIGURATION_FILE = new LayeredIcon(AllIcons.FileTypes.Xml, PHPUNIT_TEST_MARK);
    ADD_CLASS_ICON = IconUtil.getAddClassIcon();
  }

  /**
   * No instances are made; the icons are used only through the static fields.
   */
  private PhpIcons() {
  }
}
