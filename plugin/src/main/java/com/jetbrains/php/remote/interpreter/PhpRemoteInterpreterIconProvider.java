/*
 * Picks the icon for a remote interpreter: the HHVM icon when the binary type is HHVM, otherwise
 * the PHP icon, which also covers null info.
 */
package com.jetbrains.php.remote.interpreter;

import com.jetbrains.php.config.interpreters.PhpInterpreterIconProvider;
import com.jetbrains.php.config.phpInfo.PhpBinaryType;
import com.jetbrains.php.config.phpInfo.PhpInfo;

import icons.PhpstormRemoteInterpreterIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

public class PhpRemoteInterpreterIconProvider extends PhpInterpreterIconProvider {

  /**
   * Shared instance; the provider holds no state of its own.
   */
  public final static PhpRemoteInterpreterIconProvider INSTANCE = new PhpRemoteInterpreterIconProvider();

  public Icon getIcon(@Nullable PhpInfo phpInfo) {
    if (phpInfo != null && phpInfo.getBinaryType() == PhpBinaryType.HHVM) {
      return PhpstormRemoteInterpreterIcons.RemoteHHVM_interpreter;
    }
    else {
      return PhpstormRemoteInterpreterIcons.RemotePHP_interpreter;
    }
  }

}
