<?php
interface Figure {
  function area();
}

class Tile implements Figure {
  function area() {
    return 1;
  }
}
