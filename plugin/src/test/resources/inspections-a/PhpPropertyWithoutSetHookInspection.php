<?php // line 3 at PHP840
class P {
  private int $value;
  public int $v {
    get => $this->value;
  }
  public function __construct(int $v) {
    $this->value = $v;
  }
}
