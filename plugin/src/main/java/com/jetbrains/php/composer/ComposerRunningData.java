/*
 * Gives the leading parts of a Composer command line as a list of strings.
 */
package com.jetbrains.php.composer;

import java.util.List;

public interface ComposerRunningData {

    List<String> getComposerCommandBeginning();

}
