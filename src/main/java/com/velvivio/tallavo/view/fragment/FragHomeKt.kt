package com.velvivio.tallavo.view.fragment
