<?php
class Holder {
  public int $count = 0;
  public function reset() {
    $this->count = 'none';
  }
}
