<?php
function strpos($haystack, $needle, $offset = 0) { return 0; }

echo strpos('abc', 'b') !== false;
