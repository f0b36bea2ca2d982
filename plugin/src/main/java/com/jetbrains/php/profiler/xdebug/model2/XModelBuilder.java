/*
 * Turns a stream of parser events into the call trees of an XModel. A call is reported after its
 * callees, and each finished call is pushed onto a pending stack. While a later call is being
 * built, each processSubCall pops the most recent pending call as a child and adds the given time
 * to the cumulative time. Calls still pending when a snapshot ends become tree roots, and
 * onFinished corrects recursion in the statistics once all snapshots are in.
 */
package com.jetbrains.php.profiler.xdebug.model2;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.profiler.PhpSnapshotFormatException;
import com.jetbrains.php.profiler.model.impl.ProfilerSourcePositionData;
import com.jetbrains.php.profiler.xdebug.model2.statistics.XCallableStatisticsData;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class XModelBuilder implements XModelBuilderInterface {
  private final Deque<XCall> myPendingList = new ArrayDeque<>();
  public final XModel myModel = new XModel();
  /**
   * One builder is reused: callStarted requires it to be clear and callFinished clears it, so two
   * calls are never built at once.
   */
  private final XCall.Builder myCurrentCallBuilder = new XCall.Builder();

  public XModelBuilder() {

  }

  @Override
  public void onFinished() {
    myModel.calculateStatistics();
  }

  @Override
  public void onSnapshotStarted() throws PhpSnapshotFormatException {
    if (myPendingList.size() > 0) {
      throw new PhpSnapshotFormatException("unbalanced calls");
    }
  }

  @Override
  public void onSnapshotFinished() throws PhpSnapshotFormatException {
    if (myPendingList.size() == 0) {
      throw new PhpSnapshotFormatException("unbalanced calls");
    }
    myModel.myXModelStorage.addTreeRoots(myPendingList);
    myPendingList.clear();
  }

  @Override
  public void callStarted(final @NotNull String fileName, final @NotNull String functionName, final int lineNumber, final long ownTime) throws PhpSnapshotFormatException {
    if (!myCurrentCallBuilder.isClear()) {
      throw new PhpSnapshotFormatException("unbalanced calls");
    }
    int correctlyLineNumber = fileName.startsWith(XModel.INTERNAL_FILE_NAME) ? 0 : lineNumber;
    XCallable callable = XCallable.createCallable(myModel.myXModelStorage, ProfilerSourcePositionData.createSourcePosition(fileName, correctlyLineNumber), functionName);
    // Cumulative time starts at the own time and grows with each sub-call.
    myCurrentCallBuilder.setFunction(callable).setOwnTime(ownTime).setCumulativeTime(ownTime);
  }

  @Override
  public void callFinished() throws PhpSnapshotFormatException {
    if (myCurrentCallBuilder.isClear()) {
      throw new PhpSnapshotFormatException("unbalanced call");
    }
    XCall builtCall = myCurrentCallBuilder.build(myModel.myXModelStorage);

    // Per-call totals are added here, and calculateStatistics later removes the double counting
    // caused by recursion.
    myModel.myXModelStatistics.getSnapshotSummaryData().addToNumberOfCall(builtCall.getInvocationCount());
    myModel.myXModelStatistics.getSnapshotSummaryData().addToSummaryTime(builtCall.getOwnTime());

    // statistics
    XCallable callable = builtCall.getCallable();
    XCallableStatisticsData statistics = myModel.getStatistics(callable);

    statistics.addToNumberOfCall(builtCall.getInvocationCount());
    statistics.addToCumulativeTime(builtCall.getCumulativeTime());
    statistics.addToMyOwnTime(builtCall.getOwnTime());

    statistics.myCallees.addAll(builtCall.getChildren(myModel).stream().map(e -> e.getCallable()).collect(Collectors.toList()));

    myPendingList.addLast(builtCall);
    myCurrentCallBuilder.clear();
  }

  @Override
  public void processSubCall(final long time) throws PhpSnapshotFormatException {
    if (myCurrentCallBuilder.isClear()) {
      throw new PhpSnapshotFormatException("unbalanced calls");
    }
    myCurrentCallBuilder.myCumulativeTime += time;
    if (myPendingList.size() == 0) {
      // no finished call to attach: substitute an UNKNOWN placeholder call
      myPendingList.addLast(new XCall.Builder().setCumulativeTime(0).setOwnTime(0).setFunction(XCallable.UNKNOWN).build(myModel.myXModelStorage));
      // The placeholder still counts as one invocation, both for UNKNOWN and in the snapshot
      // summary.
      myModel.getStatistics(myModel.myXModelStorage.createOrGet(XCallable.UNKNOWN)).addToNumberOfCall(1);
      myModel.myXModelStatistics.getSnapshotSummaryData().addToNumberOfCall(1);
    }
    // With A then B pending, the first sub-call takes B and the second takes A, so children attach
    // in reverse finishing order.
    myCurrentCallBuilder.addChild(myPendingList.pollLast());
  }

  public XModel getModel() {
    return myModel;
  }

  public void addVirtualFile(VirtualFile virtualFile) {
    myModel.addVirtualFile(virtualFile);
  }
}
