<?php // line 3 at PHP850
const LIMIT = 1;
const LIMIT = 2;
