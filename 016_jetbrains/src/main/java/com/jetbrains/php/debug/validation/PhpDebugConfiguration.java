/*
 * Turns a debugger's SAX attributes into a configuration object and checks its settings against
 * the project's debug settings and the web server, appending localized messages to a
 * caller-supplied list. parse picks a private subclass from the case-insensitive "name" attribute.
 * That subclass's parseConfiguration copies the raw attribute strings into fields, and its
 * validate later walks those fields in a fixed order, adding an info or error entry for each
 * finding. Shared static helpers build description text, optionally followed by a documentation
 * reference, and decide whether a host counts as local. Each validate call appends again and never
 * clears the list.
 */
package com.jetbrains.php.debug.validation;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpInfoValidationMessage;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.xdebug.XdebugUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;
import org.xml.sax.Attributes;

/**
 * Base of the two debugger validators; parse is the only factory, and the subclasses are private,
 * so callers see only this type and validate.
 */
public abstract class PhpDebugConfiguration
{
    /**
     * Exact, case-sensitive values that XdebugConfiguration accepts for its mode attribute;
     * anything else, including null, is reported as unsupported.
     */
    private static final String REQ_MODE = "req";
    private static final String JIT_MODE = "jit";

    /**
     * Returns null when the name attribute is missing or matches neither debugger, so callers must
     * handle an unrecognized extension.
     */
    @Nullable
    public static PhpDebugConfiguration parse(@NotNull Attributes attributes)
    {
        String name = attributes.getValue("name");
        if (StringUtil.equalsIgnoreCase(name, "xdebug"))
        {
            return XdebugConfiguration.parseConfiguration(attributes);
        }
        if (StringUtil.equalsIgnoreCase(name, "Zend Debugger"))
        {
            return ZendDebugConfiguration.parseConfiguration(attributes);
        }
        return null;
    }

    /**
     * Implementations only append to messages and never remove entries; debugConfiguration may be
     * null, in which case project-specific comparisons such as the port check are skipped.
     */
    public abstract void validate(@NotNull List<PhpInfoValidationMessage> messages, @Nullable PhpProjectDebugConfiguration.State debugConfiguration, @NotNull String serverHost, @Nullable String remoteAddrIp);

    /**
     * When documentation is null or empty the message is returned unchanged; otherwise the
     * documentation reference is joined after an HTML line break, so the result is meant for
     * HTML-capable display.
     */
    @NotNull
    private static String getDescriptionByMessage(@NotNull String message, @Nullable String documentation)
    {
        return StringUtil.isEmpty(documentation) ? message : message + "<br>" + getDocumentation(documentation);
    }

    /**
     * Resolves the bundle key first, then delegates, so the same documentation handling applies to
     * keyed and preformatted messages.
     */
    @NotNull
    private static String getDescription(@PropertyKey(resourceBundle = "messages.PhpBundle") @NotNull String message, @Nullable String documentation)
    {
        return getDescriptionByMessage(PhpBundle.message(message), documentation);
    }

    @NotNull
    private static String getDocumentation(@NotNull String documentation)
    {
        return PhpBundle.message("php.web.server.validation.reference.to.documentation", documentation);
    }

    private static boolean isLocalhost(@Nullable String serverName)
    {
        return "localhost".equals(serverName) || "127.0.0.1".equals(serverName);
    }

    /**
     * Holds the raw attribute strings from parsing and reports on them in validate; no field is
     * checked or converted until validate runs.
     */
    private static class XdebugConfiguration extends PhpDebugConfiguration
    {
        private static final String XDEBUG_REMOTE_ENABLE_URL = "http://xdebug.org/docs/all_settings#remote_enable";
        private static final String XDEBUG_REMOTE_HOST_URL = "http://xdebug.org/docs/all_settings#remote_host";
        private static final String XDEBUG_REMOTE_PORT_URL = "http://xdebug.org/docs/all_settings#remote_port";
        private static final String XDEBUG_REMOTE_AUTOSTART_URL = "http://xdebug.org/docs/all_settings#remote_autostart";
        private static final String XDEBUG_REMOTE_CONNECT_BACK_URL = "http://xdebug.org/docs/all_settings#remote_connect_back";
        private static final String XDEBUG_REMOTE_MODE_URL = "http://xdebug.org/docs/all_settings#remote_mode";
        private static final String DBGP = "dbgp";
        private static final int MIN_PORT = 1024;

        /**
         * Boolean fields are true only when their attribute is exactly "1"; a missing attribute or
         * any other value leaves them false.
         */
        private String myVersion;
        private boolean myIsLoadedByZendExtension;
        private boolean myIsRemoteEnable;
        private String myProtocol;
        private String myHost;
        private String myPort;
        private String myMode;
        private String myLog;
        private boolean myIsAutostartEnabled;
        private boolean myIsConnectBack;

        @NotNull
        protected static XdebugConfiguration parseConfiguration(@NotNull Attributes attributes)
        {
            XdebugConfiguration configuration = new XdebugConfiguration();
            // Any value other than the literal "1", such as "true" or "on", is treated as off.
            configuration.myIsLoadedByZendExtension = "1".equals(attributes.getValue("zend_extension"));
            configuration.myIsRemoteEnable = "1".equals(attributes.getValue("enable"));
            configuration.myVersion = attributes.getValue("version");
            configuration.myHost = attributes.getValue("host");
            configuration.myPort = attributes.getValue("port");
            configuration.myMode = attributes.getValue("mode");
            configuration.myProtocol = attributes.getValue("protocol");
            configuration.myLog = attributes.getValue("log");
            configuration.myIsAutostartEnabled = "1".equals(attributes.getValue("autostart"));
            configuration.myIsConnectBack = "1".equals(attributes.getValue("connect_back"));

            return configuration;
        }

        @Override
        public void validate(@NotNull List<PhpInfoValidationMessage> messages, @Nullable PhpProjectDebugConfiguration.State debugConfiguration,
                             @NotNull String serverHost, @Nullable String remoteAddrIp)
        {
            String debuggerName = PhpDebugUtil.getDebuggerNameById("php.debugger.XDebug");
            // A null version adds nothing; otherwise the version is prefixed with a space so the
            // message reads as the debugger name followed by its version.
            String version = myVersion == null ? "" : " " + myVersion;
            messages.add(PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.loaded.debugger.extension", debuggerName + version), null));

            // Reported as an error because the extension was not loaded through the zend_extension
            // mechanism.
            if (!myIsLoadedByZendExtension)
            {
                String descriptionZendExtention = getDescription("php.web.server.validation.xdebug.zend.extension.load.description", null);
                messages.add(PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.xdebug.zend.extension.load"), descriptionZendExtention));
            }

            // No host message at all is produced when the host attribute is missing or empty.
            if (StringUtil.isNotEmpty(myHost))
            {
                // The web server counts as local if either the configured server host or the
                // request's remote address is local.
                boolean isServerLocalHost = isLocalhost(serverHost) || isLocalhost(remoteAddrIp);
                // A debugger host pointing at the local machine only matters when the server is
                // remote. The remote address, if known, is appended to the description before the
                // documentation reference.
                if (!isServerLocalHost && isLocalhost(myHost))
                {
                    String description = getDescriptionByMessage(PhpBundle.message("php.web.server.validation.xdebug.debugger.host.description") +
                                                                 (StringUtil.isNotEmpty(remoteAddrIp) ? PhpBundle
                                                                         .message("php.web.server.validation.xdebug.debugger.host.remote.addr", remoteAddrIp) : ""),
                                                                 XDEBUG_REMOTE_HOST_URL);
                    messages.add(PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.xdebug.debugger.localhost", myHost), description));
                }
                else
                {
                    String description = getDescription("php.web.server.validation.xdebug.debugger.host.description", XDEBUG_REMOTE_HOST_URL);
                    messages.add(PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.xdebug.debugger.host", myHost), description));
                }
            }
            try
            {
                // A null or non-numeric port makes Integer.valueOf throw, which lands in the
                // format-error branch below.
                int port = Integer.valueOf(myPort).intValue();
                // A mismatch with the project's port takes precedence over the low-port check. For
                // example, project 9000 against server 80 reports only the mismatch, while 80 with
                // no project configuration reports the privileged-port error.
                if (debugConfiguration != null && debugConfiguration.getXDebugDebugPort() != port)
                {
                    String debugPort = String.valueOf(debugConfiguration.getXDebugDebugPort());
                    String bundleMessage = PhpBundle.message("php.web.server.validation.xdebug.wrong.port", myPort, debugPort);
                    String description = getDescription("php.web.server.validation.xdebug.wrong.port.description", XDEBUG_REMOTE_PORT_URL);
                    messages.add(PhpInfoValidationMessage.error(bundleMessage, description));
                }
                else if (port < 1024)
                {
                    String description = PhpBundle.message("php.web.server.validation.xdebug.port.require.sudo.description");
                    messages.add(PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.xdebug.port.require.sudo", myPort), description));
                }
                else
                {
                    messages.add(PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.xdebug.port", myPort), null));
                }
            }
            catch (Exception e)
            {
                // Covers both a missing port attribute and a value such as "abc"; the raw string
                // is echoed in the message.
                messages.add(PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.xdebug.wrong.port.format", myPort), null));
            }

            // Reported whenever the enable attribute was not exactly "1".
            if (!myIsRemoteEnable)
            {
                String description = getDescription("php.web.server.validation.xdebug.remote.is.not.enable.description", XDEBUG_REMOTE_ENABLE_URL);
                messages.add(PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.xdebug.remote.is.not.enable"), description));
            }
            // Autostart and connect-back are informational only and never produce errors.
            if (myIsAutostartEnabled)
            {
                String description = getDescription("php.web.server.validation.xdebug.remote.autostart.description", XDEBUG_REMOTE_AUTOSTART_URL);
                messages.add(PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.xdebug.remote.autostart"), description));
            }
            if (myIsConnectBack)
            {
                String description = getDescription("php.web.server.validation.xdebug.remote.connect.back.description", XDEBUG_REMOTE_CONNECT_BACK_URL);
                messages.add(PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.xdebug.remote.connect.back"), description));
            }
            // Mode matching is case-sensitive, so "REQ" falls through to the unsupported branch.
            if (StringUtil.equals(myMode, REQ_MODE))
            {
                String description = getDescription("php.web.server.validation.xdebug.remote.mode.req.description", XDEBUG_REMOTE_MODE_URL);
                messages.add(PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.xdebug.remote.mode.req"), description));
            }
            else if (StringUtil.equals(myMode, JIT_MODE))
            {
                String description = getDescription("php.web.server.validation.xdebug.remote.mode.jit.description", XDEBUG_REMOTE_MODE_URL);
                messages.add(PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.xdebug.remote.mode.jit"), description));
            }
            else
            {
                // Here the description is only the documentation reference, with no explanatory
                // text before it.
                String bundleMessage = PhpBundle.message("php.web.server.validation.xdebug.mode.is.not.supported", myMode);
                messages.add(PhpInfoValidationMessage.error(bundleMessage, getDocumentation(XDEBUG_REMOTE_MODE_URL)));
            }
            if (StringUtil.isNotEmpty(myLog))
            {
                messages.add(PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.xdebug.remote.log", myLog), null));
            }
            // The protocol is checked only when XdebugUtil.isBeforeXdebug29 holds for the parsed
            // version; the protocol comparison ignores case.
            if (XdebugUtil.isBeforeXdebug29(myVersion) && !StringUtil.equalsIgnoreCase(myProtocol, DBGP))
            {
                messages.add(PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.xdebug.protocol.is.not.supported", myProtocol), null));
            }
        }
    }

    /**
     * Stores the expose-remotely mode, host and deny-hosts list; unlike XdebugConfiguration it
     * does no port validation and ignores debugConfiguration.
     */
    private static class ZendDebugConfiguration extends PhpDebugConfiguration
    {
        /**
         * Never null after parsing, because getInstance falls back to NEVER.
         */
        private ExposeRemotely myRemoteMode;
        private String myHost;
        private String myDenyHosts;

        @NotNull
        protected static ZendDebugConfiguration parseConfiguration(@NotNull Attributes attributes)
        {
            ZendDebugConfiguration configuration = new ZendDebugConfiguration();
            // The enable attribute may be a word or a digit; unknown or missing values become
            // NEVER.
            configuration.myRemoteMode = ExposeRemotely.getInstance(attributes.getValue("enable"));
            configuration.myHost = attributes.getValue("host");
            configuration.myDenyHosts = attributes.getValue("deny_hosts");

            return configuration;
        }

        @Override
        public void validate(@NotNull List<PhpInfoValidationMessage> messages, @Nullable PhpProjectDebugConfiguration.State debugConfiguration,
                             @NotNull String serverHost, @Nullable String remoteAddrIp)
        {
            String debuggerName = PhpDebugUtil.getDebuggerNameById("php.debugger.ZendDebugger");
            messages.add(PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.loaded.debugger.extension", debuggerName), null));

            boolean isServerLocalHost = isLocalhost(serverHost) || isLocalhost(remoteAddrIp);
            // The host is trimmed before the local check but shown untrimmed in the info message.
            // A local host on a remote server produces the error instead of the info message,
            // never both.
            if (!isServerLocalHost && myHost != null && isLocalhost(myHost.trim()))
            {
                String description = PhpBundle.message("php.web.server.validation.zend.debugger.localhost.description");
                messages.add(PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.zend.debugger.localhost"), description));
            }
            else if (StringUtil.isNotEmpty(myHost))
            {
                messages.add(PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.zend.debugger.host", myHost), null));
            }
            // Any non-empty deny-hosts value is reported as an error, with the value included in
            // the message.
            if (StringUtil.isNotEmpty(myDenyHosts))
            {
                String message = PhpBundle.message("php.web.server.validation.zend.debugger.deny.host", myDenyHosts);
                messages.add(PhpInfoValidationMessage.error(message, PhpBundle.message("php.web.server.validation.zend.debugger.deny.host.description")));
            }
            // Exactly one expose-remotely message is always appended as the last entry.
            String descr = PhpBundle.message("php.web.server.validation.zend.expose.remotely", myRemoteMode.getPresentableName());
            // Only NEVER is an error; ALWAYS and ALLOWED_HOSTS are informational.
            messages.add(PhpInfoValidationMessage.message(myRemoteMode == ExposeRemotely.NEVER ? PhpInfoValidationMessage.MessageType.ERROR :
                                                          PhpInfoValidationMessage.MessageType.INFO, descr, getDescription(myRemoteMode)));
        }

        @NotNull
        private static String getDescription(@NotNull ExposeRemotely mode)
        {
            switch (mode)
            {
                case ALWAYS:
                    return PhpBundle.message("php.web.server.validation.zend.expose.remotely.always.description");
                case ALLOWED_HOSTS:
                    return PhpBundle.message("php.web.server.validation.zend.expose.remotely.allowed.hosts.description");
                // Placed together with NEVER so that any value not listed above gets the NEVER
                // description.
                default:
                case NEVER:
                    return PhpBundle.message("php.web.server.validation.zend.expose.remotely.never.description");
            }
        }

        /**
         * Maps the enable attribute to a mode through a list of case-insensitive keys per
         * constant, each constant carrying a display name for messages.
         */
        private enum ExposeRemotely
        {
            ALWAYS("always", ContainerUtil.newArrayList("always", "1")),
            ALLOWED_HOSTS("allowed hosts only", ContainerUtil.newArrayList("allowed_hosts", "2")),
            /**
             * NEVER has no keys, so it is reached only through the fallback in getInstance.
             */
            NEVER("never", ContainerUtil.emptyList()),;

            private final String myPresentableName;
            private final List<String> myKeys;

            ExposeRemotely(@NotNull String name, @NotNull List<String> keys)
            {
                myPresentableName = name;
                myKeys = keys;
            }

            @NotNull
            public String getPresentableName()
            {
                return myPresentableName;
            }

            /**
             * Scans constants in declaration order and returns the first whose key list contains
             * the input, ignoring case. For example, "2" and "ALLOWED_HOSTS" both give
             * ALLOWED_HOSTS, while "0" matches nothing.
             */
            public static ExposeRemotely getInstance(@Nullable String key)
            {
                // Null or empty input skips the scan and yields NEVER.
                if (StringUtil.isNotEmpty(key))
                {
                    for (ExposeRemotely mode : values())
                    {
                        for (String modeKey : mode.myKeys)
                        {
                            if (modeKey.equalsIgnoreCase(key))
                            {
                                return mode;
                            }
                        }
                    }
                }
                // Any unmatched or absent key is treated as never exposing the debugger remotely,
                // which validate reports as an error.
                return NEVER;
            }
        }
    }
}
