<?php // line 2
echo NO_SUCH_CONSTANT;
