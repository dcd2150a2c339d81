package com.jalsavio.app.ui.more
