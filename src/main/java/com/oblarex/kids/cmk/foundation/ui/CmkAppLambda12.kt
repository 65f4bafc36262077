package com.oblarex.kids.cmk.foundation.ui
