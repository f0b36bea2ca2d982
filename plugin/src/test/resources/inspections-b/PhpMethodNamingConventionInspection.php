<?php
class Holder {
  public function X_Y() {}
}
