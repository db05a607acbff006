package app.sip

/**
 * The remote party of a SIP call, read from its remote URI, e.g. "Alice" <sip:1001@pbx> gives the
 * name Alice and the number 1001.
 */
class CallInfo(remoteUri: String) {
    val remoteName: String
    val remoteNumber: String

    init {
        val start = remoteUri.indexOf('<')
        // A name is taken only when text precedes '<'; a bare URI gives an empty name.
        val display = if (start > 0) remoteUri.substring(0, start).trim().trim('"') else ""
        val uri = if (start >= 0) remoteUri.substring(start + 1).substringBefore('>') else remoteUri
        // e.g. sip:1001@pbx;transport=tcp gives 1001; with no ':' the number starts at the URI's
        // beginning.
        remoteNumber = uri.substringAfter(':').substringBefore('@').substringBefore(';')
        remoteName = display.ifEmpty { remoteNumber }
    }

    companion object {
        @JvmStatic
        fun unknownText() = "Unknown"
    }
}
