package unnamed

import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * Builds a WS-Security UsernameToken header. When timeOffsetMillis is set, it is subtracted from
 * the local UTC clock before the Created time is taken.
 */
internal class OnvifSecurityHeader(private val username: String, private val password: String, private val timeOffsetMillis: Long?) {
    private var debug: Boolean = false
    private val random = SecureRandom()

    private fun toBase64(byteArray: ByteArray): String {
        // NO_WRAP keeps the Base64 text on one line, because it goes straight into an XML element.
        return String(Base64.encode(byteArray, Base64.NO_WRAP), XmlFormats.charset)
    }

    /**
     * A nonce is a random value used only once, associated with a timestamp in order to avoid replay attacks.
     * Here, it is generated from the ASCII digits.
     * @return bytes array of 16 random ASCII digits.
     */
    private fun generateNonce(): ByteArray {
        // Sixteen bytes, each one of the ten ASCII digit characters, picked with SecureRandom.
        val nonce = ByteArray(16)
        val seed = ByteArray(10)
        // The codes 48 to 57 are the ASCII characters '0' to '9'.
        seed[0] = 48 // 0
        seed[1] = 49
        seed[2] = 50
        seed[3] = 51
        seed[4] = 52
        seed[5] = 53
        seed[6] = 54
        seed[7] = 55
        seed[8] = 56
        seed[9] = 57
        for (i in nonce.indices) {
            nonce[i] = seed[random.nextInt(seed.size)]
        }

        return nonce
    }

    /**
     * PasswordDigest is post-processed password computed in following way :
     *
     * PasswordDigest = Base64 ( SHA-1 ( nonce + created + password ) )
     *
     * Notes :
     * - nonce is a bytes array of 16 random ASCII digits
     *
     * - created is the formatted UTC date
     */
    private fun buildPasswordDigest(nonce: ByteArray, calendar: Calendar): String? {
        // This string must be the same one sent in wsu:Created, or the device computes a different
        // digest. Both come from XmlFormats.dateFormat applied to the same calendar.
        val created = XmlFormats.dateFormat.format(calendar.time)
        // The nonce holds only ASCII digits, so decoding it as UTF-8 and encoding it again for the
        // hash gives back the same bytes.
        val toEncrypt = String(nonce, XmlFormats.charset) + created + password

        val sha1: ByteArray
        val hashHex: String
        try {
            sha1 = sha1Digest(toEncrypt)
            hashHex = AppUtils.hashString(toEncrypt, "SHA-1")
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            // A null here makes buildSecurityHeader return an empty string.
            return null
        }

        val encodedPassword = String(Base64.encode(sha1, Base64.NO_WRAP), XmlFormats.charset)
        if (debug) {
            AppUtils.logInfoTagged("ONVIF", "    hashHex=" + hashHex +
                    "    encrypedPassword = " + encodedPassword)
        }

        return encodedPassword
    }


    private fun sha1Digest(toEncrypt: String): ByteArray {
        val messageDigest = MessageDigest.getInstance("SHA-1")
        return messageDigest.digest(toEncrypt.toByteArray(XmlFormats.charset))
    }

    /**
     * @return current UTC date, shifted back by the time offset when one is set.
     */
    private fun getOffsetCalendar(): Calendar {
        val calendar = GregorianCalendar(TimeZone.getTimeZone("UTC"))
        if (timeOffsetMillis != null) {
            if (debug) {
                AppUtils.logInfoTagged("ONVIF", "date auj UTC = " + XmlFormats.dateFormat.format(calendar.time) + "     milli = " + calendar.timeInMillis)
            }
            // Example: with a local clock of 1000000 ms and an offset of 3000 ms, Created becomes
            // 997000 ms. A negative offset moves it forward.
            calendar.timeInMillis = calendar.timeInMillis - timeOffsetMillis
            if (debug) {
                AppUtils.logInfoTagged("ONVIF", "decalageTpsEnMilliSec = " + timeOffsetMillis)
                AppUtils.logInfoTagged("ONVIF", "date decalé = " + XmlFormats.dateFormat.format(calendar.time) + "     milli = " + calendar.timeInMillis)
            }

        }

        return calendar
    }

    /**
     * Builds the SOAP header carrying a WS-Security UsernameToken with a password digest.
     */
    fun buildSecurityHeader(): String {
        // The nonce and the calendar are made once and reused for both the digest and the header
        // fields, so the Nonce and Created that are sent match what was hashed.
        val nonce = generateNonce()
        val calendar = getOffsetCalendar()
        // creation time plus ten seconds; the result is not used
        GregorianCalendar(TimeZone.getTimeZone("UTC")).timeInMillis = calendar.timeInMillis + 10000

        // generate encrypted password
        val encryptedPassword = buildPasswordDigest(nonce, calendar)

        // The header carries the Base64 form of the digit nonce, which the device decodes back to
        // the bytes that were hashed.
        val getEncryptedNonce = toBase64(nonce)

        if (encryptedPassword != null) {
            if (debug) {
                AppUtils.logInfoTagged("ONVIF", " nonce =" + String(nonce, XmlFormats.charset) + "    getEncryptedNonce = " + getEncryptedNonce)
                AppUtils.logInfoTagged("ONVIF", " ma date = " + XmlFormats.dateFormat.format(calendar.time))
            }

            return "" + "<s:Header>" +
                    "<wsse:Security s:mustUnderstand=\"1\" xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">" +
                    "<wsse:UsernameToken>" +
                    "<wsse:Username>" + username + "</wsse:Username>" +
                    "<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">" + encryptedPassword + "</wsse:Password>" +
                    "<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">" + getEncryptedNonce + "</wsse:Nonce>" +
                    "<wsu:Created xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">" + XmlFormats.dateFormat.format(calendar.time) + "</wsu:Created>" +
                    "</wsse:UsernameToken>" +
                    "</wsse:Security>" +
                    "</s:Header>"
        } else {
            // This branch is reached only when SHA-1 is unavailable.
            return ""
        }
    }

    override fun equals(other: Any?): Boolean {
        // Equality covers the three constructor values; debug and random are left out.
        return this === other || other is OnvifSecurityHeader && username == other.username && password == other.password && timeOffsetMillis == other.timeOffsetMillis
    }

    override fun hashCode(): Int {
        var result: Int = username.hashCode()
        result = 31 * result + password.hashCode()
        result = 31 * result + (timeOffsetMillis?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "OnvifSecurityHeader(username=" + username + ", password=" + password + ", decalageTpsEnMilliSec=" + timeOffsetMillis + ")"
    }

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

}
