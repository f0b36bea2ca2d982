// Stand-in for the database plug-in's BasicModel: a database model with its root and server kind.
package com.intellij.database.model.basic;

import com.intellij.util.containers.JBIterable;
import org.jetbrains.dekaf.Rdbms;

import java.util.ArrayList;
import java.util.List;

public interface BasicModel {
  Rdbms getRdbms();

  BasicRoot getRoot();

  /** Every element of the model, parents before children (with the root when withRoot). */
  default JBIterable<BasicElement> traverser(boolean withRoot) {
    List<BasicElement> all = new ArrayList<>();
    List<BasicElement> queue = new ArrayList<>();
    queue.add(getRoot());
    while (!queue.isEmpty()) {
      BasicElement e = queue.remove(0);
      if (e == null) continue;
      if (withRoot || e != getRoot()) all.add(e);
      for (BasicElement c : e.getChildren()) queue.add(c);
    }
    return JBIterable.from(all);
  }
}
