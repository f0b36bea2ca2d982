// Stand-in for the database plug-in's DataRequest: a request to a data producer, with its owner and a promise of its end.
package com.intellij.database.datagrid;

import com.intellij.database.vfs.SearchPath;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataRequest {
  /** Where a request's events go. */
  public static class MessageBus {
    private final List<DataAuditor> myAuditors = new CopyOnWriteArrayList<>();

    public void addAuditor(DataAuditor auditor) {
      myAuditors.add(auditor);
    }

    public List<DataAuditor> getAuditors() {
      return myAuditors;
    }
  }

  /** Who asked for requests; disposing it ends them. */
  public interface OwnerEx extends Disposable {
    MessageBus getMessageBus();
  }

  /** A request as its auditors see it. */
  public interface Context {
    DataRequest getRequest();
  }

  private final OwnerEx myOwner;
  private final SearchPath mySearchPath;
  private final AsyncPromise<Void> myPromise = new AsyncPromise<>();

  protected DataRequest(OwnerEx owner, SearchPath searchPath) {
    myOwner = owner;
    mySearchPath = searchPath;
  }

  public static OwnerEx newOwnerEx(Project project) {
    MessageBus bus = new MessageBus();
    return new OwnerEx() {
      public MessageBus getMessageBus() {
        return bus;
      }

      public void dispose() {
      }
    };
  }

  public static DataRequest newSchemaSwitchRequest(OwnerEx owner, SearchPath searchPath, boolean silent) {
    return new DataRequest(owner, searchPath);
  }

  public OwnerEx getOwner() {
    return myOwner;
  }

  public SearchPath getSearchPath() {
    return mySearchPath;
  }

  public AsyncPromise<Void> getPromise() {
    return myPromise;
  }
}
