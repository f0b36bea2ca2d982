<?php // line 4
function f($x) {
  switch ($x) {
    case 1:
      echo 'a';
    case 2:
      echo 'b';
      break;
  }
}
