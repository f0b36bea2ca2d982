<?php
function done() {
  echo 1;
  return;
}
