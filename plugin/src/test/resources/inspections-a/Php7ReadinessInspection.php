<?php // line 2
class String {}
