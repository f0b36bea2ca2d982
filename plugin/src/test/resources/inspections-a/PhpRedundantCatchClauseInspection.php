<?php // line 6
class NotFoundException extends Exception {}
function one() {
  try {
    return 1;
  } catch (NotFoundException $e) {
    return 0;
  }
}
