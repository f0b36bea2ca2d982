<?php
$items = [1, 2, 3];
$kept = [];
foreach ($items as $key => $value) {
  if ($value > 1) {
    $kept[$key] = $value;
  }
}
echo $kept;
