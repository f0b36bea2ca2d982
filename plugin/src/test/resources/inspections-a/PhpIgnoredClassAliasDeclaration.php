<?php // line 3
class Real {}
class_alias('Other', 'Real');
