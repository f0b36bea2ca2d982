<?php // none
class A {
  private $read = 1;
  public function get() {
    return $this->read;
  }
}
