package com.zalsanix.liverec

/**
 * Orders Items by seq, ascending.
 */
internal class ItemSeqComparator : Comparator<Uploader.Item> {

    override fun compare(a: Uploader.Item, b: Uploader.Item): Int {
        return compareValues(a.seq, b.seq)
    }
}
