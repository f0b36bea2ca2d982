/*
 * Keeps application-wide settings for the mess detector in local mode, saved in php.xml in the
 * application config directory. Every value lives in a nested State bean that the platform reads
 * through getState and replaces through loadState. Each getter and setter goes to whichever State
 * is current. The shared instance comes from the service manager via getInstance.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;

import org.jetbrains.annotations.NotNull;

@com.intellij.openapi.components.State(name = "MessDetectorLocalConfiguration",
  storages = {
    @Storage(
      file = "$APP_CONFIG$/php.xml"
    )}
)
public class MessDetectorLocalConfiguration extends QualityToolConfiguration
  implements PersistentStateComponent<MessDetectorLocalConfiguration.State> {
  // Default for new State objects; since it is not final, changing it affects only States created
  // afterwards.
  public static int DEFAULT_MAX_MESSAGES_PER_FILE = 50;  
  private State myState = new State();

  public MessDetectorLocalConfiguration() {
  }

  public static MessDetectorLocalConfiguration getInstance() {
    return ServiceManager.getService(MessDetectorLocalConfiguration.class);
  }

  @NotNull
  public State getState() {
    return myState;
  }

  public void loadState(State state) {
    // Replaces the whole State object, so a State obtained earlier from getState no longer
    // reflects later changes.
    myState = state;
  }

  public String getId() {
    // A fixed id that also serves as the display name.
    return "Local";
  }

  public String getPresentableName() {
    return getId();
  }

  public String getInterpreterId() {
    return null;
  }

  @Override
  public String getToolPath() {
    return myState.getMessDetectorPath();
  }

  @Override
  public void setToolPath(String toolPath) {
    myState.setMessDetectorPath(toolPath);
  }

  public int compareTo(QualityToolConfiguration o) {
    // Every comparison reports this configuration as equal in order to any other.
    return 0;
  }

  @Override
  public void setMaxMessagesPerFile(int maxMessagesPerFile) {
    myState.setMaxMessagesPerFile(maxMessagesPerFile);
  }

  @Override
  public int getMaxMessagesPerFile() {
    return myState.getMaxMessagesPerFile();
  }

  @Override
  public int getTimeout() {
    // The value is in milliseconds, as stored in State.
    return myState.getTimeoutMs();
  }

  @Override
  public void setTimeout(int timeout) {
    myState.setTimeoutMs(timeout);
  }

  /** A copy with its own state, the same values. */
  @Override
  public MessDetectorLocalConfiguration clone() {
    MessDetectorLocalConfiguration copy = new MessDetectorLocalConfiguration();
    copy.setToolPath(getToolPath());
    copy.setMaxMessagesPerFile(getMaxMessagesPerFile());
    copy.setTimeout(getTimeout());
    return copy;
  }

  // The bean written to storage through its getter/setter pairs; defaults are an empty path, 50
  // messages per file and 5000 ms.
  public static class State {
    private String myMessDetectorPath = "";
    private int myMaxMessagesPerFile = DEFAULT_MAX_MESSAGES_PER_FILE;
    private int myTimeoutMs = 5000;
    
    public void setMessDetectorPath(String messDetectorPath) {
      myMessDetectorPath = messDetectorPath;
    }

    public String getMessDetectorPath() {
      return myMessDetectorPath;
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
