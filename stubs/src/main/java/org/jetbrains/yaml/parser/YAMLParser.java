// Stand-in for the YAML plug-in's YAMLParser: builds the tree of mappings, key-value pairs, sequences, their items and
// scalars along the nodes snakeyaml composes from the text.
package org.jetbrains.yaml.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.yaml.YAMLElementTypes;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.SequenceNode;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class YAMLParser implements PsiParser {
  @Override
  public @NotNull ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder builder) {
    PsiBuilder.Marker file = builder.mark();
    Set<Node> parsed = Collections.newSetFromMap(new IdentityHashMap<>());
    for (Node document : YAMLNodes.documents(builder.getOriginalText())) parse(document, builder, parsed);
    while (!builder.eof()) builder.advanceLexer();
    file.done(root);
    return builder.getTreeBuilt();
  }

  private static void parse(Node node, PsiBuilder builder, Set<Node> parsed) {
    // An alias repeats a node that has its place in the tree already.
    if (!parsed.add(node)) return;
    advanceTo(builder, YAMLNodes.start(node));
    PsiBuilder.Marker marker = builder.mark();
    IElementType type = YAMLElementTypes.SCALAR;
    if (node instanceof MappingNode mapping) {
      type = YAMLElementTypes.MAPPING;
      for (NodeTuple tuple : mapping.getValue()) {
        advanceTo(builder, YAMLNodes.start(tuple.getKeyNode()));
        PsiBuilder.Marker pair = builder.mark();
        advanceTo(builder, YAMLNodes.end(tuple.getKeyNode()));
        Node value = tuple.getValueNode();
        if (YAMLNodes.end(value) > YAMLNodes.start(value)) parse(value, builder, parsed);
        pair.done(YAMLElementTypes.KEY_VALUE_PAIR);
      }
    }
    else if (node instanceof SequenceNode sequence) {
      type = YAMLElementTypes.SEQUENCE;
      for (Node item : sequence.getValue()) {
        // The item starts at its "-" (in a block sequence) or at its value.
        PsiBuilder.Marker itemMarker = builder.mark();
        parse(item, builder, parsed);
        itemMarker.done(YAMLElementTypes.SEQUENCE_ITEM);
      }
    }
    advanceTo(builder, YAMLNodes.end(node));
    marker.done(type);
  }

  /** Moves the builder to the first token that starts at or after the offset. */
  private static void advanceTo(PsiBuilder builder, int offset) {
    while (!builder.eof() && builder.getCurrentOffset() < offset) builder.advanceLexer();
  }
}
