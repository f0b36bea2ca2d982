<?php // line 4
/** @deprecated */
function old() {}
old();
