<?php
class Sprite {
  public function resize($factor) {}
}

class Ball extends Sprite {
  public function resize($scale) {}
}

function grow(Sprite $shape) {
  $shape->resize(factor: 2);
}
