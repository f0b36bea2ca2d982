<?php // line 4
namespace N;
use M\B;
$b = new \M\B();
