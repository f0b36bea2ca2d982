/*
 * Holds the application-wide phpcs settings and persists them in php.xml through the State bean:
 * tool path, known standards, message cap per file and timeout. The wrapper methods read and write
 * the current State. The standards are stored as one ";"-joined string that never holds the
 * "Custom" entry. getStandards appends that entry again on every read.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;

import org.jetbrains.annotations.NotNull;

@com.intellij.openapi.components.State(name = "PhpCodeSnifferLocalConfiguration", storages = @Storage(file = "$APP_CONFIG$/php.xml"))
public class PhpCSLocalConfiguration extends QualityToolConfiguration
  implements PersistentStateComponent<PhpCSLocalConfiguration.State> {

  public static int DEFAULT_MAX_MESSAGES_PER_FILE = 50;
  /**
   * A pseudo-standard that is never stored; the annotator replaces it with the inspection's custom
   * ruleset path.
   */
  public static String CUSTOM_CODING_STANDARD = "Custom";

  public static PhpCSLocalConfiguration getInstance() {
    return ServiceManager.getService(PhpCSLocalConfiguration.class);
  }

  public static class State {
    /**
     * A standard name that contains ";" is split into two entries when it is read back.
     */
    public static String STANDARDS_SEPARATOR = ";";
    private String myPhpCodeSnifferPath = "";
    private String myStandards = "";
    private int myMaxMessagesPerFile = DEFAULT_MAX_MESSAGES_PER_FILE;
    /**
     * The timeout is in milliseconds, 5000 by default.
     */
    private int myTimeoutMs = 5000;

    public void setPhpCodeSnifferPath(final String phpCodeSnifferPath) {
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

  private State myState = new State();

  @NotNull
  public State getState() {
    final State myState = this.myState;
    assert myState != null;
    return myState;
  }

  public void loadState(final State state) {
    // The given object becomes the live state, so later setters change it directly.
    myState = state;
  }

  public String getToolPath() {
    return myState.getPhpCodeSnifferPath();
  }

  public void setToolPath(final String toolPath) {
    myState.setPhpCodeSnifferPath(toolPath);
  }

  public void setMaxMessagesPerFile(final int maxMessagesPerFile) {
    myState.setMaxMessagesPerFile(maxMessagesPerFile);
  }

  public int getMaxMessagesPerFile() {
    return myState.getMaxMessagesPerFile();
  }

  public String[] getStandards() {
    // "PEAR;Zend" gives ["PEAR", "Zend", "Custom"]; an empty string splits into [""], giving ["",
    // "Custom"].
    final String[] savedStandards = myState.getStandards().split(State.STANDARDS_SEPARATOR);
    return ArrayUtil.append(savedStandards, CUSTOM_CODING_STANDARD);
  }


  /**
   * ["PEAR", "Custom", "Zend"] is stored as "PEAR;Zend"; the separator is only added after a
   * non-empty prefix, so ["", "Custom"] is stored as "" again.
   */
  public void setStandards(final String[] standards) {
    final StringBuilder buffer = new StringBuilder();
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

  // As in MessDetectorLocalConfiguration: the one local entry, with no interpreter.
  @Override
  public String getId() {
    return "Local";
  }

  @Override
  public String getInterpreterId() {
    return null;
  }

  @Override
  public int compareTo(QualityToolConfiguration o) {
    // Every configuration compares equal, so sorting never reorders entries.
    return 0;
  }

  /** A copy with its own state, the same values. */
  @Override
  public PhpCSLocalConfiguration clone() {
    PhpCSLocalConfiguration copy = new PhpCSLocalConfiguration();
    copy.setToolPath(getToolPath());
    // Copies the raw joined string, avoiding a split-and-join round trip.
    copy.myState.setStandards(myState.getStandards());
    copy.setMaxMessagesPerFile(getMaxMessagesPerFile());
    copy.setTimeout(getTimeout());
    return copy;
  }
}
