/*
 * Keeps the PHP CodeSniffer settings (tool path, coding standards, message limit per file and
 * timeout) in a State bean that the platform saves as the application-level "PhpCodeSniffer"
 * component in php.xml. Each accessor reads or writes the current State, and loadState swaps in a
 * whole new State. Standards are stored as one string joined by the State separator. The "Custom"
 * entry is added when reading and stripped when writing, so it is never saved.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;

import org.jetbrains.annotations.NotNull;

@com.intellij.openapi.components.State(
  name = "PhpCodeSniffer",
  storages = { @Storage(file = "$APP_CONFIG$/php.xml")}
  )
public class PhpCSLocalConfiguration implements PersistentStateComponent<PhpCSLocalConfiguration.State>, QualityToolConfiguration {
  // Each new State starts with this limit.
  public static int DEFAULT_MAX_MESSAGES_PER_FILE = 50;
  public static String CUSTOM_CODING_STANDARD = "Custom";

  private State myState = new State();

  // Returns the application-level service instance registered for this class.
  public static PhpCSLocalConfiguration getInstance() {
    return ServiceManager.getService(PhpCSLocalConfiguration.class);
  }

  @NotNull
  public State getState() {
    return myState;
  }

  // Replaces the whole State object, so later accessor calls read and write the new instance, not
  // the previous one.
  public void loadState(State state) {
    myState = state;
  }

  @Override
  public String getToolPath() {
    return myState.getPhpCodeSnifferPath();
  }

  @Override
  public void setToolPath(String toolPath) {
    myState.setPhpCodeSnifferPath(toolPath);
  }

  @Override
  public void setMaxMessagesPerFile(int maxMessages) {
    myState.setMaxMessagesPerFile(maxMessages);
  }

  @Override
  public int getMaxMessagesPerFile() {
    return myState.getMaxMessagesPerFile();
  }

  // For a stored value "PSR2;Zend" this returns {"PSR2", "Zend", "Custom"}, so "Custom" always
  // comes last.
  public String[] getStandards() {
    String[] savedStandards = myState.getStandards().split(State.STANDARDS_SEPARATOR);
    return ArrayUtil.append(savedStandards, CUSTOM_CODING_STANDARD);
  }

  // Skips every "Custom" entry and puts the separator only between kept entries, so {"PSR2",
  // "Custom", "Zend"} is stored as "PSR2;Zend".
  public void setStandards(String[] standards) {
    StringBuilder buffer = new StringBuilder();

    for (String standard : standards) {
      if (!CUSTOM_CODING_STANDARD.equals(standard)) {
        if (buffer.length() > 0) {
          buffer.append(State.STANDARDS_SEPARATOR);
        }
        buffer.append(standard);
      }
    }
    myState.setStandards(buffer.toString());
  }

  public int getTimeout() {
    return myState.getTimeoutMs();
  }

  public void setTimeout(int timeout) {
    myState.setTimeoutMs(timeout);
  }

  public static class State {
    public static String STANDARDS_SEPARATOR = ";";

    private String myPhpCodeSnifferPath = "";

    private String myStandards = "";

    private int myMaxMessagesPerFile = DEFAULT_MAX_MESSAGES_PER_FILE;

    /**
     * Timeout in milliseconds, 5000 until it is changed.
     */
    private int myTimeoutMs = 5000;

    public void setPhpCodeSnifferPath(String phpCodeSnifferPath) {
      myPhpCodeSnifferPath = phpCodeSnifferPath;
    }

    public String getPhpCodeSnifferPath() {
      return myPhpCodeSnifferPath;
    }

    public String getStandards() {
      return myStandards;
    }

    public void setStandards(String standards) {
      myStandards = standards;
    }

    public int getMaxMessagesPerFile() {
      return myMaxMessagesPerFile;
    }

    public void setMaxMessagesPerFile(int maxMessagesPerFile) {
      myMaxMessagesPerFile = maxMessagesPerFile;
    }

    public int getTimeoutMs() {
      return myTimeoutMs;
    }

    public void setTimeoutMs(int timeoutMs) {
      myTimeoutMs = timeoutMs;
    }
  }

}
