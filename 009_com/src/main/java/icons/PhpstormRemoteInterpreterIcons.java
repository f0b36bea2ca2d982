/*
 * Loads the two remote interpreter SVG icons once, when the class initializes, through the IDE
 * icon manager, resolving paths against this class.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

public final class PhpstormRemoteInterpreterIcons {
  private static Icon load(String path) {
    return IconManager.getInstance().getIcon(path, PhpstormRemoteInterpreterIcons.class);
  }

  public static final Icon RemoteHHVM_interpreter = load("/icons/remoteHHVM_interpreter.svg");
  public static final Icon RemotePHP_interpreter = load("/icons/remotePHP_interpreter.svg");

}
