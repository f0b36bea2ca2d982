<?php
function array_fill($start_index, $count, $value) { return []; }

$filled = array_fill(0, 5, 'x');
