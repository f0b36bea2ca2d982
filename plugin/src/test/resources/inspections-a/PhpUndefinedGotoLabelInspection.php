<?php // line 2
goto nowhere;
