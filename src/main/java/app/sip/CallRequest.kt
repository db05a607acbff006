package app.sip

import android.os.Parcel
import android.os.Parcelable
import org.pjsip.pjsua2.AccountConfig
import org.pjsip.pjsua2.AuthCredInfo

/**
 * The SIP account to register: user, password, PBX host, port and transport ("tls", "udp" or
 * "tcp"); the transport id and auto retry are set by the service for each attempt.
 */
class CallRequest(
    private val username: String,
    private val password: String,
    private val host: String,
    private val port: Int,
    private val transport: String
) : Parcelable {
    /**
     * Stays -1 until the service sets one, and goes into the config as it is.
     */
    private var transportId = -1
    private var autoRetry = false

    fun getUsername() = username

    fun getHost() = host

    fun getPort() = port

    fun getTransport() = transport

    fun setTransportId(id: Int) {
        transportId = id
    }

    fun setAutoRetry(retry: Boolean) {
        autoRetry = retry
    }

    /**
     * A blank password gives no digest credentials; auto retry re-registers a minute after a
     * failure.
     */
    fun getAccountConfig(): AccountConfig {
        val config = AccountConfig()
        // e.g. user 1001, host pbx and port 5060 over tcp give sip:1001@pbx and
        // sip:pbx:5060;transport=tcp.
        config.idUri = "sip:$username@$host"
        config.regConfig.registrarUri = "sip:$host:$port;transport=$transport"
        // Realm "*" answers a challenge from any realm; data type 0 is a plain-text password.
        if (password.isNotBlank()) config.sipConfig.authCreds.add(AuthCredInfo("digest", "*", username, 0, password))
        config.sipConfig.transportId = transportId
        config.regConfig.setRetryIntervalSec(if (autoRetry) 60L else 0L)
        return config
    }

    /**
     * createFromParcel reads in this same order. transportId and autoRetry are not written, so a
     * parcelled copy starts at -1 and false.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(username)
        dest.writeString(password)
        dest.writeString(host)
        dest.writeInt(port)
        dest.writeString(transport)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CallRequest> {
            // Null strings come back as "".
            override fun createFromParcel(source: Parcel) = CallRequest(
                source.readString().orEmpty(), source.readString().orEmpty(), source.readString().orEmpty(),
                source.readInt(), source.readString().orEmpty()
            )

            override fun newArray(size: Int) = arrayOfNulls<CallRequest>(size)
        }
    }
}
