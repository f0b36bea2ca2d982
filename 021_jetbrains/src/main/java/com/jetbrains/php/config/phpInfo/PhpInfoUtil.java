/*
 * Runs the bundled phpinfo.php helper with a PHP interpreter, parses the XML it prints with SAX,
 * and returns the result as a PhpInfo. One overload builds the command from an interpreter path
 * and options, then passes it to the overload that runs the script and parses its output. The
 * progress variants wrap that call in a non-cancellable modal progress on the event thread and
 * turn an ExecutionException into null.
 */
package com.jetbrains.php.config.phpInfo;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ScriptRunnerUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.HashMap;
import com.intellij.util.containers.HashSet;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpCommandLineCommand;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.run.PhpExecutionUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public final class PhpInfoUtil {
  private final static Logger LOG = Logger.getInstance("com.jetbrains.php.config.phpInfo.PhpInfoUtil");

  public static final String PHPINFO_HELPER_SCRIPT_NAME = "phpinfo.php";

  private PhpInfoUtil() {
  }

  @Nullable
  public static PhpInfo getPhpConfiguration(@NotNull final String interpreterPath, @NotNull final List<PhpConfigurationOption> configurationOptions) throws ExecutionException {
    // The given options are added to the command before the helper script is attached in the next
    // overload.
    final PhpCommandLineCommand commandLineCommand = PhpCommandLineCommand.create(interpreterPath);
    commandLineCommand.addConfigurationOptions(configurationOptions);
    return getPhpConfiguration(commandLineCommand);
  }


  @NotNull
  public static PhpInfo getPhpConfiguration(@NotNull final PhpCommandLineCommand commandLineCommand) throws ExecutionException {
    // The helper script's local path is set on the command before the command line is built from
    // it.
    final VirtualFile scriptFile = PhpExecutionUtil.getHelperScriptFile(PHPINFO_HELPER_SCRIPT_NAME);
    commandLineCommand.setScript(PathUtil.getLocalPath(scriptFile.getPath()));
    final PhpInfo phpInfo;
    try {
      // The whole process output is collected as one string before parsing starts.
      final String output = ScriptRunnerUtil.getProcessOutput(commandLineCommand.createGeneralCommandLine());
      final Ref<String> versionRef = new Ref<String>();
      final Ref<String> pathSeparatorRef = new Ref<String>();
      final Set<String> extensionsSet = new HashSet<String>();
      final Map<String, String> configurationOptions = new HashMap<String, String>();
      XMLReader parser = XMLReaderFactory.createXMLReader();
      // external entities are never resolved
      parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // Elements are recognised by qName only; text content and nesting are ignored. A repeated
      // extension name collapses in the set, and a repeated option name keeps the last value.
      parser.setContentHandler(new DefaultHandler() {
        public void startElement( String namespaceURI, String localName,
                                  String qName, Attributes atts )
          throws SAXException {
          if ("php".equals(qName)) {
            pathSeparatorRef.set(atts.getValue("path_separator"));
            versionRef.set(atts.getValue("version"));
          } else if ("extension".equals(qName)) {
            extensionsSet.add(atts.getValue("name"));
          } else if ("configuration_option".equals(qName)) {
             final String name = atts.getValue("name");
             // The option's global_value attribute is stored, not any other value it may carry.
             final String value = atts.getValue("global_value");
             configurationOptions.put(name, value);
          }
        }
      });    
      parser.parse(new InputSource(new StringReader(output)));
      // This check runs only when assertions are enabled, and it requires the php element and an
      // include_path option to have been seen.
      assert !versionRef.isNull() && !pathSeparatorRef.isNull() && configurationOptions.containsKey("include_path");
      phpInfo = new PhpInfo(versionRef.get(), pathSeparatorRef.get(), extensionsSet, configurationOptions);
    }
    catch (SAXException e) {
      // Parse errors and read errors are both reported as the same ExecutionException message.
      throw new ExecutionException("Cannot parse configuration file");
    }
    catch (IOException e) {
      throw new ExecutionException("Cannot parse configuration file");
    }
    return phpInfo;
  }

  /**
   * invokeAndWaitIfNeeded runs the block on the event thread and waits for it, so the result is
   * filled before it is returned. The false argument makes the progress non-cancellable.
   */
  @Nullable
  public static PhpInfo getPhpConfigurationWithProgress(@NotNull final Project project, @NotNull final VirtualFile phpBinary,
                                                        @NotNull final List<PhpConfigurationOption> configurationOptions,
                                                        @Nullable final JComponent parentComponent) {
    final Ref<PhpInfo> result = new Ref<PhpInfo>();
    UIUtil.invokeAndWaitIfNeeded(new Runnable() {
      public void run() {
        final Runnable process = new Runnable() {

          public void run() {
            try {
              // The interpreter is launched through the binary's presentable URL, which serves as
              // its path.
              result.set(PhpInfoUtil.getPhpConfiguration(phpBinary.getPresentableUrl(), configurationOptions));
            }
            catch (ExecutionException e) {
              // A failure is stored as null, so callers of this variant receive null instead of an
              // exception.
              result.set(null);
            }
          }
        };

        ProgressManager.getInstance()
          .runProcessWithProgressSynchronously(process, PhpBundle.message("analyzing.php.sdk"), false, project, parentComponent);
      }
    });
    return result.get();
  }

  @Nullable
  public static PhpInfo getPhpConfigurationWithProgress(@NotNull final Project project, @NotNull final PhpInterpreter interpreter,
                                                        @Nullable final JComponent parentComponent) {
    final VirtualFile phpBinary = PhpInterpreter.getPhpBinary(interpreter.getHome());
    // If the interpreter's home has no PHP binary, null is returned without running anything.
    if (phpBinary == null) return null;
    List<PhpConfigurationOption> configurationOptions = PhpConfigurationOption.convert(interpreter.getConfigurationOptions());
    return getPhpConfigurationWithProgress(project, phpBinary, configurationOptions, parentComponent);
  }
}
