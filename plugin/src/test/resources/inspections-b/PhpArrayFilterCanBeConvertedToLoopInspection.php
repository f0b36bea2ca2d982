<?php
function array_filter($array, $callback = null, $mode = 0) { return []; }

$items = [1, 2, 3];
$kept = array_filter($items, function ($item) { return $item > 1; });
