// Stand-in for the IDE platform's debugger XValueChildrenList: the named values and groups under a node.
package com.intellij.xdebugger.frame;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps children as parallel name and value lists, with size counting values, plus bottom groups;
 * this stub has no top groups, unlike the IDE platform's class, which also offers them.
 */
public class XValueChildrenList {
  public static final XValueChildrenList EMPTY = new XValueChildrenList(Collections.emptyList(), Collections.emptyList(), Collections.emptyList());

  private final List<String> myNames;
  private final List<XValue> myValues;
  private final List<XValueGroup> myBottomGroups;

  public XValueChildrenList() {
    this(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
  }

  private XValueChildrenList(List<String> names, List<XValue> values, List<XValueGroup> bottomGroups) {
    myNames = names;
    myValues = values;
    myBottomGroups = bottomGroups;
  }

  /** A list of one group shown below the values. */
  public static @NotNull XValueChildrenList bottomGroup(@NotNull XValueGroup group) {
    XValueChildrenList list = new XValueChildrenList();
    list.myBottomGroups.add(group);
    return list;
  }

  public void add(@NotNull String name, @NotNull XValue value) {
    myNames.add(name);
    myValues.add(value);
  }

  public int size() {
    return myValues.size();
  }

  public @NotNull String getName(int i) {
    return myNames.get(i);
  }

  public @NotNull XValue getValue(int i) {
    return myValues.get(i);
  }

  public @NotNull List<XValueGroup> getBottomGroups() {
    return myBottomGroups;
  }
}
