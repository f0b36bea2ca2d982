<?php // none
function f($x) {
  switch ($x) {
    case 1:
      echo 'a';
      break;
    case 2:
      return 'b';
  }
  return '';
}
