/*
 * Holds the plugin's icons as static constants, each loaded once through one helper that asks the
 * platform IconManager for a rasterized SVG from the classpath. Every field passes a resource
 * path, an int cache key and an int flag value, and the helper forwards all three unchanged.
 * Because the fields are static finals, all of them load together the first time any member of the
 * class is used. The deprecated alias reuses an already loaded instance instead of loading the
 * file again.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class PhpIcons {
  /**
   * Resolves the path through this class's own class loader, so each SVG must be packaged where
   * that loader can find it; cacheKey and flags go straight to loadRasterizedIcon without any
   * checks.
   */
  private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, PhpIcons.class.getClassLoader(), cacheKey, flags);
  }

  public static final @NotNull Icon Add_to_skip_list2 = load("icons/Add_to_skip_list2.svg", -1040463215, 2);
  public static final @NotNull Icon Attribute = load("icons/attribute.svg", -274435597, 2);
  public static final @NotNull Icon AttributeClass = load("icons/attributeClass.svg", 1807699985, 2);
  public static final @NotNull Icon ClassReadOnly = load("icons/classReadOnly.svg", 1418919504, 0);
  public static final @NotNull Icon Composer = load("icons/composer.svg", -446021011, 0);
  public static final @NotNull Icon Constructor = load("icons/constructor.svg", 1815954927, 1);
  public static final @NotNull Icon Debug_listen_off = load("icons/debug_listen_off.svg", -1458839505, 2);
  public static final @NotNull Icon Debug_listen_on = load("icons/debug_listen_on.svg", -1159788642, 2);
  public static final @NotNull Icon Debug_show_addresses = load("icons/debug_show_addresses.svg", 386768215, 0);
  public static final @NotNull Icon HttpRequestsFiletype = load("icons/httpRequestsFiletype.svg", 1877466481, 2);
  /**
   * This file name starts with a capital letter, unlike most entries; lookups inside jars are
   * case-sensitive, so the string must match the packaged file exactly.
   */
  public static final @NotNull Icon InterfaceAttribute = load("icons/InterfaceAttribute.svg", -87930651, 7);
  public static final @NotNull Icon LocalHHVM_interpreter = load("icons/localHHVM_interpreter.svg", 1433374149, 0);
  public static final @NotNull Icon LocalPHP_interpreter = load("icons/localPHP_interpreter.svg", 116913221, 0);
  public static final @NotNull Icon Metadata = load("icons/metadata.svg", 1548553156, 2);
  public static final @NotNull Icon PhpFunction = load("icons/php-function.svg", 2145958562, 0);
  /**
   * Static initializers run in text order, so this field is already set when the deprecated alias
   * below copies it; moving the alias above this line would leave it null.
   */
  public static final @NotNull Icon PhpIcon = load("icons/php-icon.svg", -1576211732, 0);
  /** @deprecated use PhpIcons.PhpIcon instead */
  @Deprecated
  public static final @NotNull Icon Php_icon = PhpIcon;
  public static final @NotNull Icon PhpLocal = load("icons/php-local.svg", 204025948, 0);
  public static final @NotNull Icon PhpRemote = load("icons/php-remote.svg", -1171105659, 2);
  public static final @NotNull Icon PhpProject = load("icons/phpProject.svg", 1746388773, 0);
  public static final @NotNull Icon PhpRuntime = load("icons/phpRuntime.svg", -1287853664, 0);
  public static final @NotNull Icon Phpunit = load("icons/phpunit.svg", 1140906990, 0);
  public static final @NotNull Icon Profiler_file_type = load("icons/profiler_file_type.svg", 1654345362, 0);
  public static final @NotNull Icon PropertyReadOnly = load("icons/propertyReadOnly.svg", 2058142821, 0);
  public static final @NotNull Icon Run_http_request = load("icons/run_http_request.svg", 1976938025, 0);
  public static final @NotNull Icon Run_remote_debug = load("icons/run_remote_debug.svg", 1190422767, 2);
  public static final @NotNull Icon Run_web_app = load("icons/run_web_app.svg", -1085365680, 0);
  public static final @NotNull Icon RunParatest = load("icons/runParatest.svg", 1276538678, 2);
  public static final @NotNull Icon Show_empty_superglobals = load("icons/show_empty_superglobals.svg", -431352161, 2);
  public static final @NotNull Icon SmartyFileIcon = load("icons/smartyFileIcon.svg", 1618662341, 0);
  public static final @NotNull Icon TemplateParameter = load("icons/templateParameter.svg", -1953541053, 2);
  public static final @NotNull Icon Trait = load("icons/trait.svg", 719935566, 0);
  public static final @NotNull Icon UpLevel = load("icons/upLevel.svg", -690007390, 2);
  /**
   * Only the path string decides which resource loads, so renaming a field does not change its
   * icon.
   */
  public static final @NotNull Icon Xdebug_logo = load("icons/xdebug_logo.svg", -1408151623, 0);
}
