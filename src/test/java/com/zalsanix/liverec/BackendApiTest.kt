/*
 * Robolectric tests that call the app's API helpers directly against the test backend started by
 * Stands, then read back through Backend.list what the backend stored.
 */
package com.zalsanix.liverec

import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.Backend
import stubs.server.Stands

/** Backend calls no screen makes, against the stand-in server (through the app's own *Api code). */
@RunWith(RobolectricTestRunner::class)
class BackendApiTest {
    private lateinit var ctx: Context

    @Before fun setUp() {
        // reset clears stored records, so last() and the list checks see only this test's calls.
        Stands.start(); Stands.reset()
        ctx = RuntimeEnvironment.getApplication()
    }

    @Test fun linkThumb() {
        assertTrue(LinkApi.thumb(ctx, "/9j/AAA="))
        // The thumbnail string reaches the backend unchanged.
        assertEquals("/9j/AAA=", Backend.list("thumbs").last().getString("jpeg"))
    }

    @Test fun notifySegments() {
        val segs = listOf(Uploader.Uploaded(File("a.mp4"), 0, "/v/a.mp4"), Uploader.Uploaded(File("b.mp4"), 1, "/v/b.mp4"))
        // first of the returned pair is the success flag.
        assertTrue(Uploader.notifySegments("2406001", "55100201", 1, segs).first)
        val kept = Backend.list("segments")
        // is_last is stored as "0"/"1" strings and is "1" only for the final segment.
        assertEquals(listOf("0", "1"), kept.map { it.getString("is_last") })
        assertEquals("/v/b.mp4", kept[1].getString("file_url"))
    }
}
