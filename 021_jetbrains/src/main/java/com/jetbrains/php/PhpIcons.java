/*
 * Central registry of icons for PHP elements, run configurations, debugging and test files, held
 * in static final fields that are built once when the class is initialized. Simple icons either
 * reuse platform constants inherited through PlatformIcons or are loaded by path through
 * IconLoader in their field initializers. Composite icons are declared without initializers and
 * assembled in the static block from those base icons. Static initializers run in textual order,
 * so the block relies on every base icon it uses being declared above it.
 */
package com.jetbrains.php;

import com.intellij.openapi.application.ex.ApplicationInfoEx;
import com.intellij.openapi.util.IconLoader;
import com.intellij.ui.LayeredIcon;
import com.intellij.util.PlatformIcons;
import com.jetbrains.php.lang.PhpFileType;

import javax.swing.Icon;

/**
 * Implements PlatformIcons so that constants such as CLASS_ICON can be used unqualified. The class
 * is a constant holder with no instances.
 */
public class PhpIcons implements PlatformIcons {

  public static final Icon PHP_FILE = PhpFileType.ICON;

  public static final Icon FINAL_MARK = IconLoader.getIcon("/nodes/finalMark.png");
  public static final Icon STATIC_MARK = IconLoader.getIcon("/nodes/staticMark.png");

  public static final Icon CLASS = CLASS_ICON;
  public static final Icon ALIAS = IconLoader.getIcon("/icons/alias.png");
  public static final Icon ABSTRACT_CLASS = ABSTRACT_CLASS_ICON;
  /**
   * Assigned in the static block as a two-layer icon: the class icon with the final mark. It is
   * typed Icon, so the block must cast it to LayeredIcon to set its layers.
   */
  public static final Icon FINAL_CLASS;

  public static final Icon INTERFACE = INTERFACE_ICON;
  public static final Icon TRAIT = IconLoader.getIcon("/icons/trait.png");

  public static final Icon VARIABLE = IconLoader.getIcon("/icons/gvariable.png");
  public static final Icon PARAMETER = PARAMETER_ICON;

  public static final Icon METHOD = METHOD_ICON;
  public static final Icon FUNCTION = IconLoader.getIcon("/icons/php-function.png");
  public static final Icon STATIC_METHOD;
  public static final Icon ABSTRACT_METHOD = IconLoader.getIcon("/nodes/abstractMethod.png");
  /**
   * Unlike the Icon-typed composites, these three are declared as LayeredIcon, so the static block
   * sets their layers without casts.
   */
  public static final LayeredIcon ABSTRACT_STATIC_METHOD;
  public static final LayeredIcon FINAL_METHOD;
  public static final LayeredIcon FINAL_STATIC_METHOD;

  public static final Icon FIELD = FIELD_ICON;
  public static final Icon STATIC_FIELD;
  public static final Icon CONSTANT = IconLoader.getIcon("/icons/constant.png");

  public static final Icon NAMESPACE = PACKAGE_ICON;

  public static final Icon PUBLIC = PUBLIC_ICON;
  public static final Icon PROTECTED = PROTECTED_ICON;
  public static final Icon PRIVATE = PRIVATE_ICON;

  public static final Icon OVERRIDES = IconLoader.getIcon("/gutter/overridingMethod.png");
  public static final Icon IMPLEMENTS = IconLoader.getIcon("/gutter/implementingMethod.png");
  public static final Icon OVERRIDEN = IconLoader.getIcon("/gutter/overridenMethod.png");
  public static final Icon IMPLEMENTED = IconLoader.getIcon("/gutter/implementedMethod.png");
  public static final Icon CONSTRUCTOR = IconLoader.getIcon("/icons/constructor.png");

  public static final Icon INCLUDE = IconLoader.getIcon("/icons/include.png");

  /**
   * Loaded from the running application's small icon URL, so the icon depends on the application
   * info available when this class is first initialized.
   */
  public static final Icon PROJECT_ICON = IconLoader.getIcon(ApplicationInfoEx.getInstanceEx().getSmallIconUrl());

  public static final Icon WAITING = IconLoader.getIcon("/process/step_passive.png");

  public static final Icon PHP_LOCAL = IconLoader.getIcon("/icons/php-local.png");
  public static final Icon PHP_REMOTE = IconLoader.getIcon("/icons/php-remote.png");

  public static final Icon LISTEN_DEBUG_ON = IconLoader.getIcon("/icons/debug_listen_on.png");
  public static final Icon LISTEN_DEBUG_OFF = IconLoader.getIcon("/icons/debug_listen_off.png");
  public static final Icon PHP_REMOTE_DEBUG = IconLoader.getIcon("/icons/run_remote_debug.png");
  public static final Icon RUN_WEB_APP = IconLoader.getIcon("/icons/run_web_app.png");
  public static final Icon RUN_HTTP_REQUEST = IconLoader.getIcon("/icons/run_http_request.png");
  public static final Icon XDEBUG_LOGO = IconLoader.getIcon("/icons/xdebug_logo.png");

  public static final Icon PROFILER_SNAPSHOT_FILE_TYPE = IconLoader.getIcon("/icons/profiler_file_type.png");
  public static final Icon PHPUNIT = IconLoader.getIcon("/icons/phpunit.png");

  public static final Icon VALIDATION_FAILED = IconLoader.getIcon("/general/balloonError.png");
  public static final Icon VALIDATION_OK = IconLoader.getIcon("/runConfigurations/testPassed.png");

  public static final Icon SHOW_VALUES_ADDRESSES = IconLoader.getIcon("/icons/debug_show_addresses.png");
  public static final Icon HIDE_EMPTY_SUPERGLOBALS = IconLoader.getIcon("/icons/hide_empty_superglobals.png");
  public static final Icon PHPUNIT_TEST_MARK = IconLoader.getIcon("/runConfigurations/testMark.png");
  public static final Icon REFRESH = IconLoader.getIcon("/actions/sync.png");

  public static final Icon PHP_TEST_FILE;
  public static final Icon PHPUNIT_CONFIGURATION_FILE;

  static {
    // Each composite puts a base icon in layer 0 and one or more marks in the higher layers. The
    // constructor argument is the layer count and must cover every index that is set.
    FINAL_CLASS = new LayeredIcon(2);
    ((LayeredIcon) FINAL_CLASS).setIcon(CLASS, 0);
    ((LayeredIcon) FINAL_CLASS).setIcon(FINAL_MARK, 1);

    STATIC_METHOD = new LayeredIcon(2);
    ((LayeredIcon) STATIC_METHOD).setIcon(METHOD, 0);
    ((LayeredIcon) STATIC_METHOD).setIcon(STATIC_MARK, 1);
    ABSTRACT_STATIC_METHOD = new LayeredIcon(2);
    ABSTRACT_STATIC_METHOD.setIcon(ABSTRACT_METHOD, 0);
    ABSTRACT_STATIC_METHOD.setIcon(STATIC_MARK, 1);

    FINAL_METHOD = new LayeredIcon(2);
    FINAL_METHOD.setIcon(METHOD, 0);
    FINAL_METHOD.setIcon(FINAL_MARK, 1);
    // Three layers: the method icon, then the final mark, then the static mark.
    FINAL_STATIC_METHOD = new LayeredIcon(3);
    FINAL_STATIC_METHOD.setIcon(METHOD, 0);
    FINAL_STATIC_METHOD.setIcon(FINAL_MARK, 1);
    FINAL_STATIC_METHOD.setIcon(STATIC_MARK, 2);

    STATIC_FIELD = new LayeredIcon(2);
    ((LayeredIcon) STATIC_FIELD).setIcon(FIELD, 0);
    ((LayeredIcon) STATIC_FIELD).setIcon(STATIC_MARK, 1);

    // The varargs constructor layers the given icons in argument order: here a file-type icon
    // followed by the test mark.
    PHP_TEST_FILE = new LayeredIcon(PHP_FILE, PHPUNIT_TEST_MARK);
    PHPUNIT_CONFIGURATION_FILE = new LayeredIcon(IconLoader.getIcon("/fileTypes/xml.png"), PHPUNIT_TEST_MARK);
  }

  /**
   * Private so the holder is never instantiated.
   */
  private PhpIcons() {
  }
}
