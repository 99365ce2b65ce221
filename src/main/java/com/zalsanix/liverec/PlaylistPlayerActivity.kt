/*
 * Plays the local video paths from the "paths" intent extra one after another in a single
 * VideoView, and closes when the list is empty or used up. index is the shared cursor. The Prev
 * and Next buttons move it through step, and onCompleted advances it after a clip ends or fails to
 * decode. Both then call playCurrent, which turns the path into a content URI, updates the labels
 * and starts playback. Any move outside the list finishes the activity.
 */
package com.zalsanix.liverec

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File

/**
 * 本地视频播放器：按 intent 里给的文件列表一个接一个播，播完最后一个就退出。
 * 可以手动上一个、下一个或直接退出。
 */
class PlaylistPlayerActivity : AppCompatActivity() {

    private lateinit var videoView: VideoView
    private lateinit var tvPos: TextView
    private lateinit var tvName: TextView
    private lateinit var btnPrev: Button
    private lateinit var btnExit: Button
    private lateinit var btnNext: Button

    private var paths: List<String> = emptyList()
    private var index = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlist_player)
        videoView = findViewById(R.id.vv)
        tvPos = findViewById(R.id.tv_pos)
        tvName = findViewById(R.id.tv_name)
        btnPrev = findViewById(R.id.btn_prev)
        btnExit = findViewById(R.id.btn_exit)
        btnNext = findViewById(R.id.btn_next)

        // A missing extra becomes an empty list and is handled the same way.
        paths = intent.getStringArrayListExtra("paths").orEmpty()
        if (paths.isEmpty()) {
            Toast.makeText(this, "没有要播放的文件", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        videoView.setOnCompletionListener { onCompleted() }
        // The error path reuses onCompleted, so a broken last file ends the list the same way a
        // finished one does.
        videoView.setOnErrorListener { _, _, _ ->
            // 某个文件真解不开，跳过去放下一个，别卡死在原地
            Toast.makeText(this, "这个文件无法播放，跳到下一个", Toast.LENGTH_SHORT).show()
            onCompleted()
            true   // 吞掉错误，别让系统弹它自己的「无法播放」框
        }
        // 播放期间屏幕别灭
        videoView.keepScreenOn = true

        btnPrev.setOnClickListener { step(-1) }
        btnExit.setOnClickListener { finish() }
        btnNext.setOnClickListener { step(+1) }

        playCurrent()
    }

    private fun playCurrent() {
        // An out-of-range index closes the screen instead of throwing on paths[index].
        if (index < 0 || index >= paths.size) return finish()
        val file = File(paths[index])
        // getUriForFile throws IllegalArgumentException for a file outside the paths configured
        // for this authority; nothing here catches it.
        val uri = FileProvider.getUriForFile(this, "com.zalsanix.liverec.fileprovider", file)
        tvPos.text = "第 ${index + 1} / ${paths.size} 个"
        tvName.text = file.name
        videoView.setVideoURI(uri)
        videoView.start()
        // Only Prev is disabled, at the first item. Next stays enabled, and pressing it on the
        // last item exits through step.
        btnPrev.isEnabled = index > 0
    }

    private fun step(delta: Int) {
        val next = index + delta
        // With 3 paths and index 2, step(+1) gives 3, which is outside 0..2, so the activity
        // finishes instead of wrapping around.
        if (next !in paths.indices) return finish()
        index = next
        playCurrent()
    }

    /** 播完一个：有下一个就继续，没下一个就提示并退出 */
    private fun onCompleted() {
        if (index + 1 < paths.size) {
            index += 1
            playCurrent()
        } else {
            Toast.makeText(this, "播放结束，共 ${paths.size} 个", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onDestroy() {
        // runCatching keeps a stopPlayback error from interrupting teardown.
        runCatching { videoView.stopPlayback() }
        super.onDestroy()
    }
}
