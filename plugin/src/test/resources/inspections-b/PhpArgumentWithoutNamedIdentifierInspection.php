<?php
function pair($first, $second) {}
pair(1, second: 2);
