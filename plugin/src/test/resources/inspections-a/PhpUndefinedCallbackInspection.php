<?php // line 2
class_alias('Missing', 'Alias');
