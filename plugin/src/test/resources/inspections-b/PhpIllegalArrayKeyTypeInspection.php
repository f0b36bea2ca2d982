<?php
$list = [];
$list[new stdClass()] = 1;
