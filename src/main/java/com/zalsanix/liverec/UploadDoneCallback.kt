/*
 * Handler for LogUploader results that ignores every result it receives.
 */
package com.zalsanix.liverec

/**
 * Upload result is discarded; no success or failure reaches the caller.
 */
internal class UploadDoneCallback : (LogUploader.Result) -> Unit {
    override fun invoke(result: LogUploader.Result) {
        // Result is ignored.
    }
}
