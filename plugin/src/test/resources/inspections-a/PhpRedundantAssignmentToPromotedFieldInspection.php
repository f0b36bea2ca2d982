<?php // line 4 at PHP800
class A {
  public function __construct(private int $x) {
    $this->x = $x;
  }
}
