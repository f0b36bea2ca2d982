<?php
function pair($first, $second) { return $first . $second; }
echo pair(second: 'b', first: 'a');
