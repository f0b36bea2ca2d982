<?php // line 2
noSuchFunction();
