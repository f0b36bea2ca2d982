<?php
function shout() {}
SHOUT();
