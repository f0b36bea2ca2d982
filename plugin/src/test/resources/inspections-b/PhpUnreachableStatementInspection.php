<?php
function early() {
  return 1;
  echo 2;
}
