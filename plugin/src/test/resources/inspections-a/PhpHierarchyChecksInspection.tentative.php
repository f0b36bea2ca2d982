<?php // none at PHP820
class Bag implements Countable {
  #[\ReturnTypeWillChange]
  public function count() { return 0; }
}
