// Part of the YAML plug-in's stand-in: the nodes of a YAML text as snakeyaml composes them, with their places in the text,
// which both the lexer and the parser stand-ins follow.
package org.jetbrains.yaml.parser;

import org.jetbrains.annotations.NotNull;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public final class YAMLNodes {
  private YAMLNodes() {
  }

  /** The documents of the text; none where snakeyaml cannot read it. */
  public static @NotNull List<Node> documents(@NotNull CharSequence text) {
    List<Node> documents = new ArrayList<>();
    try {
      for (Node document : new Yaml(new LoaderOptions()).composeAll(new StringReader(text.toString()))) {
        if (document != null) documents.add(document);
      }
    }
    catch (RuntimeException e) {
      // Text that is no valid YAML gets no structure.
      documents.clear();
    }
    return documents;
  }

  /** The [start, end) ranges of every non-empty scalar (keys and values) of the documents, in text order. */
  public static @NotNull List<int[]> scalarRanges(@NotNull List<Node> documents) {
    List<int[]> ranges = new ArrayList<>();
    for (Node document : documents) collectScalars(document, ranges);
    ranges.sort((a, b) -> Integer.compare(a[0], b[0]));
    return ranges;
  }

  private static void collectScalars(Node node, List<int[]> into) {
    if (node instanceof ScalarNode) {
      if (end(node) > start(node)) into.add(new int[]{start(node), end(node)});
    }
    else if (node instanceof MappingNode mapping) {
      for (NodeTuple tuple : mapping.getValue()) {
        collectScalars(tuple.getKeyNode(), into);
        collectScalars(tuple.getValueNode(), into);
      }
    }
    else if (node instanceof SequenceNode sequence) {
      for (Node item : sequence.getValue()) collectScalars(item, into);
    }
  }

  public static int start(@NotNull Node node) {
    return node.getStartMark().getIndex();
  }

  public static int end(@NotNull Node node) {
    return node.getEndMark().getIndex();
  }
}
