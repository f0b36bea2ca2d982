<?php
function check($a) {
  if ($a) {
    if ($a) {
      return 1;
    }
  }
  return 0;
}
