package com.zalsanix.liverec

import com.zalsanix.liverec.VideoListActivity.Row

/**
 * Reference check: only the exact Header passed in is excluded.
 */
private class ToggleNotHeader(private val h: Row.Header) : (Row) -> Boolean {
    override fun invoke(p1: Row): Boolean {
        return p1 !== h
    }
}
