<?php // line 3
class A {}
echo A::NO_SUCH;
