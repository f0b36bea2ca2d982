<?php // none
function add(): int {
  $f = fn($a) => fn($b) => $a + $b;
  return $f(1)(2);
}
