/*
 * Predicate that rejects only the captured header instance, compared by identity rather than
 * equality.
 */
package com.zalsanix.liverec

import com.zalsanix.liverec.VideoListActivity.Row

private class ToggleNotHeader(private val h: Row.Header) : (Row) -> Boolean {
    override fun invoke(row: Row): Boolean {
        return row !== h
    }
}
