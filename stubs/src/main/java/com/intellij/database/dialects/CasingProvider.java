// Stand-in for the database plug-in's CasingProvider: the identifier case a dialect uses, quoted or not.
package com.intellij.database.dialects;

import com.intellij.database.util.Case;

public interface CasingProvider {
  Case choose(boolean quoted);
}
