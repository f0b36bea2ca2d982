<?php
$items = [1, 2, 3];
$doubled = [];
foreach ($items as $key => $value) {
  $doubled[$key] = $value * 2;
}
echo $doubled;
