// Stand-in for the generated PHP completion ranking model that ships with the IDE's ML ranking: it ranks nothing (every score 0).
package com.jetbrains.completion.ranker.model.php;

public final class MLGlassBox {
  private MLGlassBox() {
  }

  public static double makePredict(double[] features) {
    return 0.0;
  }
}
