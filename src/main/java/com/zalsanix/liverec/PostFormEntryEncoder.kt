/*
 * Encodes one map entry as a UTF-8 URL-encoded key=value pair for a form body.
 */
package com.zalsanix.liverec

import java.net.URLEncoder

internal object PostFormEntryEncoder : (Map.Entry<String, String>) -> CharSequence {

    override fun invoke(e: Map.Entry<String, String>): CharSequence {
        return URLEncoder.encode(e.key, "UTF-8") + "=" + URLEncoder.encode(e.value, "UTF-8")
    }
}
