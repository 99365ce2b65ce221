/*
 * Stateless LogUploader result handler with an empty body, shared as a singleton object.
 */
package com.zalsanix.liverec

internal object AutoUploadLogsCallback : (LogUploader.Result) -> Unit {
    override fun invoke(result: LogUploader.Result) {
        // Result is ignored.
    }
}
