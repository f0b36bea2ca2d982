// Stand-in for the database plug-in's DataBus: connects a data producer to the consumers of its results.
package com.intellij.database;

import com.intellij.database.datagrid.DataRequest;

public final class DataBus {
  private final DataRequest.MessageBus myMessageBus;

  private DataBus(DataRequest.MessageBus messageBus) {
    myMessageBus = messageBus;
  }

  /** A bus that delivers straight to the given message bus. */
  public static DataBus shortCircuit(DataRequest.MessageBus messageBus) {
    return new DataBus(messageBus);
  }

  public DataRequest.MessageBus getMessageBus() {
    return myMessageBus;
  }
}
