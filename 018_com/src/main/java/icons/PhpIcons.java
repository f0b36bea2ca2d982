/*
 * Holds shared icon constants, each loaded once, during class initialization, from a PNG under
 * /icons on the classpath, so other code can refer to icons by field instead of by resource path.
 */
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public class PhpIcons {
    /**
     * Resolves the path through IconLoader, using PhpIcons as the class whose loader finds the
     * resource; the leading slash makes the path absolute from the classpath root, not relative to
     * the icons package.
     */
    private static Icon load(String path) {
        return IconLoader.getIcon(path, PhpIcons.class);
    }

    /**
     * Static fields initialize in declaration order when the class is first used, so every icon is
     * requested then, not on first access to each field.
     */
    public static final Icon Alias = load("/icons/alias.png");
    public static final Icon Constant = load("/icons/constant.png");
    public static final Icon Constructor = load("/icons/constructor.png");
    public static final Icon Debug_listen_off = load("/icons/debug_listen_off.png");
    public static final Icon Debug_listen_on = load("/icons/debug_listen_on.png");
    public static final Icon Debug_show_addresses = load("/icons/debug_show_addresses.png");
    public static final Icon Gvariable = load("/icons/gvariable.png");
    public static final Icon Hide_empty_superglobals = load("/icons/hide_empty_superglobals.png");
    public static final Icon Include = load("/icons/include.png");
    /**
     * Field names swap hyphens for underscores and change case, so a resource path cannot be
     * derived from its field name; always copy the literal path.
     */
    public static final Icon Php_function = load("/icons/php-function.png");
    public static final Icon Php_icon = load("/icons/php-icon.png");
    public static final Icon Php_local = load("/icons/php-local.png");
    public static final Icon Php_remote = load("/icons/php-remote.png");
    public static final Icon Phpunit_remote = load("/icons/phpunit-remote.png");
    public static final Icon Phpunit = load("/icons/phpunit.png");
    public static final Icon Profiler_file_type = load("/icons/profiler_file_type.png");
    public static final Icon Run_http_request = load("/icons/run_http_request.png");
    public static final Icon Run_remote_debug = load("/icons/run_remote_debug.png");
    public static final Icon Run_web_app = load("/icons/run_web_app.png");
    public static final Icon SmartyFileIcon = load("/icons/smartyFileIcon.png");
    public static final Icon Trait = load("/icons/trait.png");
    public static final Icon TwigFileIcon = load("/icons/twigFileIcon.png");
    public static final Icon Xdebug_logo = load("/icons/xdebug_logo.png");
}
