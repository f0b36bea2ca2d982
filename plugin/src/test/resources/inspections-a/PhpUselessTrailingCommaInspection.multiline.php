<?php // none
function f($a, $b) {}
f(
  1,
  2,
);
