<?php // line 3
namespace N;
$b = new \M\B();
