<?php
function pair($first, $second) {}
pair(first: 1, second: 2);
