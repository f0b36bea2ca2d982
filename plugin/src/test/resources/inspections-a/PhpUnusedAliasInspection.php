<?php // line 2
use Other\Thing as T;
