<?php // line 3
const LIMIT = 1;
const LIMIT = 2;
