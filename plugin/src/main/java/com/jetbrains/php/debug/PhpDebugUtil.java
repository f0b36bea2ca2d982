package com.jetbrains.php.debug;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.execution.ui.layout.PlaceInGrid;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.encoding.EncodingProjectManager;
import com.intellij.openapi.wm.ToolWindowId;
import com.intellij.ui.content.Content;
import com.intellij.util.ArrayUtil;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.ui.UIUtil;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.frame.XStackFrame;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.phpInfo.PhpDebuggerInfo;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.config.phpInfo.PhpInfoDialog;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpDebugRuntimeEnvironment;
import com.jetbrains.php.debug.common.PhpStackFrame;
import com.jetbrains.php.debug.xdebug.XdebugExtension;
import com.jetbrains.php.debug.zend.ZendDebuggerExtension;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.util.PhpStringUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDebugUtil {

  public static final NotificationGroup NOTIFICATION_GROUP = NotificationGroup.toolWindowGroup("PHP Debugger", ToolWindowId.DEBUG, false);
  public static final String NOTIFICATION_ID = "Debugger";

  private static final String STDOUT_CONSOLE_ID = "PHP_REMOTE_DEBUG_STDOUT_ID";
  private static final String STDOUT_CONSOLE_NAME = "Output";


  public static final String EXPR_PHP_IDE_CONFIG = "$_SERVER['PHP_IDE_CONFIG']";
  public static final String EXPR_GET_SERVER_ADDR = "$_SERVER['SERVER_ADDR']";
  public static final String EXPR_GET_SERVER_NAME = "$_SERVER['SERVER_NAME']";
  public static final String EXPR_GET_SERVER_PORT = "$_SERVER['SERVER_PORT']";
  public static final String EXPR_GET_REQUEST_URI = "$_SERVER['REQUEST_URI']";
  public static final String EXPR_FILE_EXISTS = "file_exists('%1$s')";
  public static final String CAST_TO_STRING = "(string)(%1$s)";
  public static final String EXPR_TRUE = "1";
  public static final String ZEND_DEBUGGER_ID = "php.debugger.ZendDebugger";
  public static final String XDEBUG_DEBUGGER_ID = "php.debugger.XDebug";
  public static final String PROTOCOL_HTTP = "http";
  public static final String IDE_EVAL_CACHE = "IDE_EVAL_CACHE";
  public static final String EXPR_IDE_EVAL_CACHE_VAR = "$GLOBALS['" + IDE_EVAL_CACHE + "']";
  public static final String VALUE_TRUE = "true";
  public static final String VALUE_FALSE = "false";
  public static final String VALUE_NULL = "null";
  public static final byte[] EMPTY_FILE_CONTENT = ArrayUtil.EMPTY_BYTE_ARRAY;
  public static final int DEFAULT_EVAL_DEPTH = 1;

  private PhpDebugUtil() {
  }

  @NotNull
  public static RunContentDescriptor addExternalStdoutTab(@NotNull RunContentDescriptor descriptor, @NotNull ConsoleView consoleView) {
    RunnerLayoutUi ui = descriptor.getRunnerLayoutUi();
    if (ui != null) {
      final Content content = ui.createContent(STDOUT_CONSOLE_ID, consoleView.getComponent(), STDOUT_CONSOLE_NAME, null, null);
      ui.addContent(content, 2, PlaceInGrid.bottom, false);
    }
    return descriptor;
  }

  public static void showWarningNotification(@Nullable Project project, @NotNull String title, @NotNull String text) {
    Notifications.Bus.notify(new Notification(NOTIFICATION_ID, title, text, NotificationType.WARNING), project);
  }

  public static String getQuery(@NotNull Map<String, String> parameters) {
    final StringBuilder builder = new StringBuilder();
    Iterator<String> iterator = parameters.keySet().iterator();
    boolean isFirst = true;
    while (iterator.hasNext()) {
      String parameterName = iterator.next();

      if (isFirst) {
        isFirst = false;
      }
      else {
        builder.append("&");
      }
      try {
        final String value = parameters.get(parameterName);
        if (value != null) {
          final String encodedParameterValue = URLEncoder.encode(value, "UTF-8");
          builder.append(parameterName).append("=").append(encodedParameterValue);
        }
        else {
          builder.append(parameterName);
        }
      }
      catch (UnsupportedEncodingException ignored) {
      }
    }

    return builder.toString();
  }

  public static String getQuery(@NotNull MultiMap<String, String> parameters) {
    final StringBuilder builder = new StringBuilder();
    Iterator<String> iterator = parameters.keySet().iterator();
    boolean isFirst = true;
    while (iterator.hasNext()) {
      String parameterName = iterator.next();
      try {
        if (parameters.containsKey(parameterName)) {
          final Collection<String> values = parameters.get(parameterName);
          for (String value : values) {

            if (isFirst) {
              isFirst = false;
            }
            else {
              builder.append("&");
            }
            String parameterArray;
            parameterArray = URLEncoder.encode(parameterName + "[]", "UTF-8");
            final String encodedParameterValue = URLEncoder.encode(value, "UTF-8");
            builder.append(parameterArray).append("=").append(encodedParameterValue);
          }
        }
      }
      catch (UnsupportedEncodingException ignored) {
      }
    }

    return builder.toString();
  }

  public static String joinUrl(@NotNull String url, @NotNull String query) {
    return url + (url.contains("?") ? "&" : "?") + query;
  }

  public static String createUrl(@NotNull String host, int port, @NotNull String protocol, @NotNull String path) {
    if (path.startsWith("/")) {
      return protocol + "://" + getWebServerName(host, port) + path;
    }
    return path;
  }

  public static String getWebServerName(@NotNull String host, int port) {
    if (port == 80) {
      return host;
    }
    else {
      return host + ":" + port;
    }
  }

  @NotNull
  public static String getFileExistsExpression(@NotNull String remoteFilePath) {
    return String.format(PhpDebugUtil.EXPR_FILE_EXISTS, remoteFilePath);
  }

  public static boolean isXDebug(@NotNull String debuggerId) {
    return PhpDebugUtil.XDEBUG_DEBUGGER_ID.equals(debuggerId);
  }

  public static boolean isZendDebugger(@NotNull String debuggerId) {
    return PhpDebugUtil.ZEND_DEBUGGER_ID.equals(debuggerId);
  }

  @NotNull
  public static PhpDebugExtension getDebugExtensionByDebuggerId(@NotNull String debuggerId) {
    if (isXDebug(debuggerId)) {
      return XdebugExtension.INSTANCE;
    }
    else if (isZendDebugger(debuggerId)) {
      return ZendDebuggerExtension.INSTANCE;
    }
    assert false : "Can not find debugger extension by id: '" + debuggerId + "'";
    return null;
  }

  public static boolean isUnderSkippedPath(@NotNull Project project, @Nullable String serverName, @NotNull String remoteFilePath) {
    PhpPathMapper pathMapper;
    if (serverName == null) {
      pathMapper = PhpPathMapper.create(project);
    }
    else {
      PhpServer server = PhpProjectConfigurationFacade.getInstance(project).findServer(serverName);
      if (server == null) {
        return false;
      }
      pathMapper = PhpPathMapper.create(server);
    }

    final String localPath = pathMapper.getLocalPath(remoteFilePath);
    if (localPath == null) {
      return false;
    }

    final PhpDebugSkippedPathsConfiguration.State state = PhpDebugSkippedPathsConfiguration.getInstance(project).getState();
    assert state != null;
    List<String> ignoredFiles = state.getSkippedFiles();
    final String[] localFilePath = PhpPathMapper.getPath(localPath);
    for (String ignoredFile : ignoredFiles) {
      if (PhpStringUtil.isPrefix(localFilePath, PhpPathMapper.getPath(ignoredFile))) {
        return true;
      }
    }

    return false;
  }

  public static boolean isPhpInfoHelperScript(@NotNull Project project, @Nullable String serverName, @NotNull String remoteFilePath) {
    PhpPathMapper pathMapper;
    if (serverName == null) {
      pathMapper = PhpPathMapper.create(project);
    }
    else {
      PhpServer server = PhpProjectConfigurationFacade.getInstance(project).findServer(serverName);
      if (server == null) {
        return false;
      }
      pathMapper = PhpPathMapper.create(server);
    }

    final String localPath = pathMapper.getLocalPath(remoteFilePath);
    if (localPath == null) {
      return false;
    }

    return PhpStringUtil.isPrefix(PhpPathMapper.getPath(localPath),
                                  PhpPathMapper.getPath(PhpExecutionUtil.getHelperScriptFilePath("phpinfo.php")));
  }

  public static boolean isHelperScript(@NotNull String remotePath) {
    String fileName = PathUtil.getFileName(remotePath);
    return FileUtil.namesEqual(fileName, "_intellij_phpdebug_validator.php") ||
           FileUtil.namesEqual(fileName, PhpExecutionUtil.getHelperScriptFileName("phpinfo.php"));
  }

  public static void notifyAboutSkippedFile(@NotNull final Project project, @NotNull final String remoteFilePath) {
    final PhpDebugSkippedPathsConfiguration.State state = PhpDebugSkippedPathsConfiguration.getInstance(project).getState();
    if (state != null && state.isNotify()) {
      UIUtil.invokeLaterIfNeeded(() -> {
        String message = PhpBundle.message("debug.file.is.ignored", PathUtil.getFileName(remoteFilePath)) + "\n" +
                         PhpBundle.message("debug.edit.ignored.paths.list");
        NOTIFICATION_GROUP.createNotification("", message, NotificationType.INFORMATION, new NotificationListener() {
          @Override
          public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent e) {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
              ShowSettingsUtil.getInstance().editConfigurable(project, new PhpDebugSkippedPathsConfigurable(project));
            }
          }
        }).notify(project);
      });
    }
  }

  @NotNull
  public static <T> List<Ref<T>> wrap(@NotNull List<T> list) {
    return ContainerUtil.map2List(list, s -> Ref.create(s));
  }

  @NotNull
  public static <T> Set<Ref<T>> wrap(@NotNull Set<T> list) {
    return ContainerUtil.map2Set(list, s -> Ref.create(s));
  }

  @NotNull
  public static <T> List<T> unwrap(@NotNull List<Ref<T>> list) {
    return ContainerUtil.map2List(list, Ref::get);
  }

  @NotNull
  public static String getDebugOutputEncoding(@NotNull Project project) {
    return EncodingProjectManager.getInstance(project).getDefaultCharset().name();
  }

  @NotNull
  public static String getDebuggerNameById(@NotNull String debuggerId) {
    if (isXDebug(debuggerId)) {
      return PhpBundle.message("debug.xdebug");
    }
    else if (isZendDebugger(debuggerId)) {
      return PhpBundle.message("debug.zend.debugger");
    }
    return "";
  }

  @NotNull
  public static String getEvalCacheVariable(@NotNull String cacheKey) {
    return EXPR_IDE_EVAL_CACHE_VAR + "['" + cacheKey + "']";
  }

  @NotNull
  public static Set<String> getLoadedDebuggerIds(@NotNull PhpInfo info) {
    Set<String> ids = ContainerUtil.newHashSet();
    for (PhpDebuggerInfo debugger : info.getDebuggers()) {
      String id = getDebuggerId(debugger);
      if (StringUtil.isNotEmpty(id)) {
        ids.add(id);
      }
    }
    return ids;
  }

  @Nullable
  public static String getDebuggerId(@NotNull PhpDebuggerInfo info) {
    if (StringUtil.equals(info.getDebugger(), XdebugExtension.INSTANCE.getName())) {
      return XDEBUG_DEBUGGER_ID;
    }
    else if (StringUtil.equals(info.getDebugger(), ZendDebuggerExtension.INSTANCE.getName())) {
      return ZEND_DEBUGGER_ID;
    }
    return null;
  }

  public static void rebuildAllDebugViews(@NotNull Project project) {
    for (PhpDebugProcess process : XDebuggerManager.getInstance(project).getDebugProcesses(PhpDebugProcess.class)) {
      final XDebugSession session = process.getSession();
      if (session.isSuspended()) {
        session.rebuildViews();
      }
    }
  }

  // Form the debug connection manager calls for a command-line run: the project interpreter is the one that ran.
  public static void showFailsToConnectMessage(@NotNull Project project,
                                               @NotNull com.jetbrains.php.config.PhpCommandLineCommand commandLine,
                                               @NotNull PhpDebugExtension configuration) {
    showFailsToConnectMessage(project, PhpProjectConfigurationFacade.getInstance(project).getProjectConfiguration().getInterpreterName());
  }

  public static void showFailsToConnectMessage(final Project project, @Nullable final String interpreterName) {
    final PhpInfo info = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreterName);
    UIUtil.invokeLaterIfNeeded(new Runnable() {
      @Override
      public void run() {
        String errorMessage = getErrorMessage();
        NotificationListener listener = new NotificationListener() {
          @Override
          public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
            if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
              UIUtil.invokeLaterIfNeeded(() -> {
                final PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
                if (interpreter == null) {
                  showErrorNotification(project, PhpBundle.message("validation.value.is.not.specified.or.invalid", "PHP Interpreter"), null);
                  return;
                }

                final PhpInfo newInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(project).updateAnGet(project, interpreter.getName(), null);
                if (newInfo == null) {
                  showErrorNotification(project, PhpBundle.message("validation.value.is.not.specified.or.invalid", "PHP Interpreter"), null);
                  return;
                }

                final List<PhpDebuggerInfo> newDebuggers = newInfo.getDebuggers();
                if (!newDebuggers.isEmpty() && !containDebugger(newDebuggers, interpreter.getDebuggerId())) {
                  interpreter.setDebuggerId(getDebuggerId(newDebuggers.get(0)));
                }

                showErrorNotification(project, newInfo, PhpDebugUtil.validatePhpInfo(interpreter, newInfo, info));
              });
            }
          }
        };
        showErrorNotification(project, errorMessage, listener);
      }

      private String getErrorMessage() {
        if (info == null) {
          return PhpBundle.message("validation.connection.was.not.established");
        }

        final PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreter(interpreterName);
        if (info.getDebuggers().isEmpty() || interpreter == null || StringUtil.isEmpty(interpreter.getDebuggerId())) {
          return PhpBundle.message("validation.connection.was.not.established.no.debug");
        }
        else if (info.getDebuggers().size() == 1) {
          return PhpBundle.message("validation.connection.was.not.established.0", info.getDebuggers().get(0));
        }
        else {
          String debuggerId = interpreter.getDebuggerId();
          return PhpBundle.message("validation.connection.was.not.established.0", PhpDebugUtil.getDebuggerNameById(debuggerId));
        }
      }
    });
  }

  private static boolean containDebugger(@NotNull List<PhpDebuggerInfo> newDebuggers, @Nullable String debuggerId) {
    if (!StringUtil.isEmpty(debuggerId)) {
      for (PhpDebuggerInfo debugger : newDebuggers) {
        if (StringUtil.equals(getDebuggerId(debugger), debuggerId)) {
          return true;
        }
      }
    }
    return false;
  }

  @NotNull
  public static String validatePhpInfo(@NotNull PhpInterpreter interpreter, @NotNull PhpInfo newInfo, @Nullable PhpInfo oldInfo) {
    if (newInfo.getDebuggers().isEmpty()) {
      return PhpBundle.message("validation.no.debug.extension.is.installed");
    }
    else if (oldInfo == null || !oldInfo.getDebuggers().equals(newInfo.getDebuggers())) {
      return PhpBundle.message("validation.debug.extension.is.updated");
    }
    else {
      if (interpreter.isRemote()) {
        final String debuggerId = interpreter.getDebuggerId();
        if (StringUtil.isNotEmpty(debuggerId) && StringUtil.equals("Zend Debugger", getDebuggerNameById(debuggerId))) {
          return PhpBundle.message("validation.ssh.remote.debug.support", "Zend Debugger");
        }
        String oldSsh = oldInfo.getRemoteHost();
        String newSsh = newInfo.getRemoteHost();
        if (!StringUtil.equals(oldSsh, newSsh)) {
          return PhpBundle.message("validation.debug.extension.is.updated");
        }
      }
      final String debuggersList = StringUtil.join(newInfo.getDebuggers(), ", ");
      return PhpBundle.message("validation.0.extension.is.installed.check.configuration.options", debuggersList);
    }
  }

  private static void showErrorNotification(@NotNull Project project, @NotNull PhpInfo phpInfo, @NotNull String message) {
    NotificationListener listener = PhpInfoDialog.createNotificationListener(project, phpInfo);
    showErrorNotification(project, message + " <a href='#a'>Show phpinfo</a>.", listener);
  }

  private static void showErrorNotification(@NotNull Project project, @NotNull String message, @Nullable NotificationListener listener) {
    NOTIFICATION_GROUP.createNotification("", message, NotificationType.ERROR, listener).notify(project);
  }

  public static void showWarningNotification(@NotNull Project project,
                                             @NotNull String title,
                                             @NotNull String message,
                                             @Nullable NotificationListener listener) {
    NOTIFICATION_GROUP.createNotification(title, message, NotificationType.WARNING, listener).notify(project);
  }

  public static void showWarningBalloon(@Nullable Project project,
                                        @NotNull String title,
                                        @NotNull String text,
                                        @Nullable NotificationListener listener) {
    Notifications.Bus.notify(new Notification(NOTIFICATION_ID, title, text, NotificationType.WARNING, listener), project);
  }

  public static void showInformationBalloon(@Nullable Project project,
                                            @NotNull String title,
                                            @NotNull String text,
                                            @Nullable NotificationListener listener) {
    Notifications.Bus.notify(new Notification(NOTIFICATION_ID, title, text, NotificationType.INFORMATION, listener), project);
  }

  @Nullable
  public static PhpDebugRuntimeEnvironment getCurrentRuntimeEnvironment(@NotNull Project project) {
    final XDebuggerManager debuggerManager = XDebuggerManager.getInstance(project);
    final XDebugSession session = debuggerManager.getCurrentSession();
    if (session != null) {
      final XStackFrame frame = session.getCurrentStackFrame();
      if (frame instanceof PhpStackFrame) {
        return ((PhpStackFrame)frame).getRuntimeEnvironment();
      }
    }
    return null;
  }
}
