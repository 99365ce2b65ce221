/*
 * Maps a Row.Item to its f, returned as the same File.
 */
package com.zalsanix.liverec

import com.zalsanix.liverec.VideoListActivity.Row
import java.io.File

private class SelectedItemFile : (Row.Item) -> File {
    override fun invoke(item: Row.Item): File {
        return item.f
    }
}
