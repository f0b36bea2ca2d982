// Stand-in for the IDE platform's LoadingOrder: the order in which the registered extensions of one point come, as the
// "order" attribute of their entries says ("first", "last", "before ID", "after ID", joined by commas, where ID is the "id"
// attribute of another entry); entries with no such word keep the order in which they are registered.
package com.intellij.openapi.extensions;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

public final class LoadingOrder {
  private LoadingOrder() {
  }

  /** The entries in the order their "order" attributes give. Where the attributes contradict each other, the entries left
   * over come in the order they are registered. */
  public static @NotNull List<Element> sort(@NotNull List<Element> entries) {
    if (entries.stream().noneMatch(entry -> entry.hasAttribute("order"))) return entries;
    int n = entries.size();
    int[] group = new int[n];
    boolean[][] precedes = new boolean[n][n];
    for (int i = 0; i < n; i++) {
      for (String word : entries.get(i).getAttribute("order").split(",")) {
        String[] parts = word.trim().split("\\s+", 2);
        if (parts[0].equalsIgnoreCase("first")) group[i] = -1;
        else if (parts[0].equalsIgnoreCase("last")) group[i] = 1;
        else if (parts.length == 2 && (parts[0].equalsIgnoreCase("before") || parts[0].equalsIgnoreCase("after"))) {
          for (int j = 0; j < n; j++) {
            if (j == i || !parts[1].trim().equals(entries.get(j).getAttribute("id"))) continue;
            if (parts[0].equalsIgnoreCase("before")) precedes[i][j] = true;
            else precedes[j][i] = true;
          }
        }
      }
    }
    // The entries that must come before each one: those it is put after, and those of an earlier group.
    int[] waiting = new int[n];
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < n; j++) {
        if (i != j && (precedes[j][i] || group[j] < group[i])) waiting[i]++;
      }
    }
    PriorityQueue<Integer> ready = new PriorityQueue<>(Comparator.comparingInt((Integer i) -> group[i]).thenComparingInt(i -> i));
    for (int i = 0; i < n; i++) if (waiting[i] == 0) ready.add(i);
    List<Element> result = new ArrayList<>(n);
    boolean[] placed = new boolean[n];
    while (!ready.isEmpty()) {
      int i = ready.poll();
      placed[i] = true;
      result.add(entries.get(i));
      for (int j = 0; j < n; j++) {
        if (j != i && !placed[j] && (precedes[i][j] || group[i] < group[j]) && --waiting[j] == 0) ready.add(j);
      }
    }
    for (int i = 0; i < n; i++) if (!placed[i]) result.add(entries.get(i));
    return result;
  }
}
