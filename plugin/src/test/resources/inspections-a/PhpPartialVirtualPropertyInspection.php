<?php // line 8 at PHP840
class P {
  public int $v {
    get => 42;
  }
}
$p = new P();
$p->v = 1;
