/*
 * Exposes the plugin's images as Swing Icon constants, each created once during class
 * initialization by passing a resource path to a single private helper. Every field initializer
 * runs the first time any member of the class is used, so all listed resources are requested
 * together rather than one by one on demand. Several images appear twice, once as PNG and once as
 * SVG, under separate constant names.
 */
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

/**
 * Icon set which we use in PHP plugin. 
 */

public class PhpIcons {

  /**
   * Delegates to IconLoader with this class as the anchor; the leading slash on every path makes
   * it resolve from the root of the plugin's resources, not from the icons package.
   */
  private static Icon load(final String path) {
    return IconLoader.getIcon(path, PhpIcons.class);
  }
  
  public static final Icon Add_to_skip_list2 = load("/icons/Add_to_skip_list2.png");
  public static final Icon Composer = load("/icons/composer.png");
  public static final Icon Php_function = load("/icons/php-function.png");
  public static final Icon Php_icon = load("/icons/php-icon.png");
  /**
   * Same base name as Php_icon above but the SVG file; the two are distinct constants, and callers
   * pick the format by which name they use.
   */
  public static final Icon PhpIcon = load("/icons/php-icon.svg");
  public static final Icon Php_local = load("/icons/php-local.png");
  public static final Icon Php_remote = load("/icons/php-remote.png");
  
  public static final Icon Phpunit = load("/icons/phpunit.png");
  /**
   * Follows the same local and remote split as Php_local and Php_remote.
   */
  public static final Icon Phpunit_remote = load("/icons/phpunit-remote.png");
  
  public static final Icon Gvariable = load("/icons/gvariable.png");
  public static final Icon Xdebug_logo = load("/icons/xdebug_logo.png");
  
  public static final Icon LocalPHP_interpreter = load("/icons/localPHP_interpreter.png");
  public static final Icon LocalHHVM_interpreter = load("/icons/localHHVM_interpreter.png");

  public static final Icon SmartyFileIcon = load("/icons/smartyFileIcon.png");
  public static final Icon TwigFileIcon = load("/icons/twigFileIcon.png");
  public static final Icon PhpModule = load("/icons/phpModule.png");
  public static final Icon PhpProject = load("/icons/phpProject.png");
  public static final Icon PhpRuntime = load("/icons/phpRuntime.png");
  public static final Icon Run_web_app = load("/icons/run_web_app.png");
  public static final Icon Constant = load("/icons/constant.png");
  public static final Icon Profiler_file_type = load("/icons/profiler_file_type.png");
  public static final Icon Run_http_request = load("/icons/run_http_request.png");
  public static final Icon Alias = load("/icons/alias.png");
  public static final Icon Constructor = load("/icons/constructor.png");
  public static final Icon Include = load("/icons/include.png");
  public static final Icon Debug_listen_on = load("/icons/debug_listen_on.png");
  public static final Icon Debug_listen_off = load("/icons/debug_listen_off.png");
  public static final Icon Debug_show_addresses = load("/icons/debug_show_addresses.png");
  public static final Icon Run_remote_debug = load("/icons/run_remote_debug.png");
  public static final Icon Trait = load("/icons/trait.png");
  public static final Icon Hide_empty_superglobals = load("/icons/hide_empty_superglobals.png");


  /** Icons the newer PHP icon set names (paths as part 005 gives them). */
  public static final Icon AttributeClass = load("/icons/attributeClass.svg");
  public static final Icon ClassReadOnly = load("/icons/classReadOnly.svg");
  public static final Icon InterfaceAttribute = load("/icons/InterfaceAttribute.svg");
  /**
   * Pairs with Php_function, Php_local and Php_remote: these camel-case names load the SVG files,
   * the underscore names the PNG ones.
   */
  public static final Icon PhpFunction = load("/icons/php-function.svg");
  public static final Icon PhpLocal = load("/icons/php-local.svg");
  public static final Icon PhpRemote = load("/icons/php-remote.svg");
  public static final Icon PropertyReadOnly = load("/icons/propertyReadOnly.svg");
  public static final Icon RunParatest = load("/icons/runParatest.svg");
  /**
   * Opposite state to Hide_empty_superglobals, which is loaded as a PNG while this one is an SVG.
   */
  public static final Icon Show_empty_superglobals = load("/icons/show_empty_superglobals.svg");
}
