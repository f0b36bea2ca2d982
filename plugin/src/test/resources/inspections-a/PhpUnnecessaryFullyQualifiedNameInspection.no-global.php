<?php // none
namespace N;
$b = new \B();
