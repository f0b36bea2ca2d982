<?php
function show(&$value) {
  echo $value;
}
