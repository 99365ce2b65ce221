package com.zalsanix.liverec

import java.net.URLEncoder

internal object PostFormEntryEncoder : (Map.Entry<String, String>) -> CharSequence {

    override fun invoke(e: Map.Entry<String, String>): CharSequence {
        val k = e.key
        val v = e.value
        // Encodes one entry as key=value; URLEncoder writes spaces as '+', the form-body
        // convention.
        return (URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8"))
    }
}
