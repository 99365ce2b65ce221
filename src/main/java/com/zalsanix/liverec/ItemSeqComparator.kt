package com.zalsanix.liverec

/**
 * Orders Items by seq, ascending; a null or non-Item argument throws at the cast.
 */
internal class ItemSeqComparator<T> : Comparator<Any?> {

    override fun compare(a: Any?, b: Any?): Int {
        val ta = (a as Uploader.Item).seq
        val tb = (b as Uploader.Item).seq
        return compareValues(ta, tb)
    }
}
