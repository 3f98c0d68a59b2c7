/*
 * Builds SOAP 1.2 envelopes around ONVIF request bodies, posts them to a device over HTTP with
 * OkHttp, and wraps the outcome in an OnvifResult. sendRequest takes an OnvifRequest that supplies
 * the SOAP action, the body XML and the response parser. sendServiceRequest takes a raw body and
 * action suffix and returns the response text unparsed. Both can insert a security header, and on
 * an HTTP 401 both retry once with a Digest Authorization header built by DigestAuth from the
 * device login, mdp and service path. sendRequest can also get one automatic Basic retry from
 * OkHttp before that digest fallback.
 */
package unnamed

import android.util.Log
import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.Route
import java.util.concurrent.TimeUnit

internal class SoapEnvelope {
    companion object{
        /**
         * These fragments are joined around the body in this order: envelope open, optional
         * security XML, body open, request XML, then body and envelope close.
         */
        private var soapHeader = """<s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope" xmlns:wsse="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd" xmlns:wsu="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd" >"""
        private var soapBodyStart =  """<s:Body xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" >"""
        private var soapBodyEnd = "</s:Body ></s:Envelope>"


        /**
         * Succeeds only for an HTTP 200 whose body parseResponse accepts. Any other code gives
         * success false with the code, reason and body in the message, and a thrown exception
         * gives code -1.
         */
        fun sendRequest(onvifDevice: OnvifDevice,  onvif_Function: OnvifRequest,  securityHeader: OnvifSecurityHeader?,  debug: Boolean) : OnvifResult{
            // A new client is built for each call, with 30-second connect, write and read
            // timeouts.
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .authenticator(object : Authenticator {
                    // OkHttp calls this on a 401. Returning null hands that 401 back to the code
                    // below, where the digest retry takes over.
                    override fun authenticate(route: Route?, response: Response): Request? {
                        // basic credentials already rejected: let the 401 through for the digest fallback
                        if (response.request().header("Authorization") != null) {
                            return null
                        }
                        // only answer with basic credentials when the device asks for basic
                        val basicRequested = response.challenges().any {
                            it.scheme().equals("Basic", ignoreCase = true)
                        }
                        if (!basicRequested) {
                            return null
                        }
                        // Repeats the same request with the Basic header. If that also gets a 401,
                        // the check at the top sees the header and stops.
                        return response.request().newBuilder()
                            .header(
                                "Authorization",
                                Credentials.basic(onvifDevice.login, onvifDevice.mdp)
                            )
                            .build()
                    }
                })
                .build()

            // The SOAP action goes into the content type as its action parameter.
            val reqBodyType = MediaType.parse("application/soap+xml; charset=utf-8; action=" + onvif_Function.soapAction)

            val xmlBodyString: String = if (securityHeader != null) {
                // The debug flag is passed to the security header before the header XML is built.
                securityHeader.setDebug(debug)
                val securityXml = securityHeader.buildSecurityHeader()
                soapHeader + securityXml + soapBodyStart + onvif_Function.buildRequestBody() + soapBodyEnd
            } else {
                soapHeader + soapBodyStart + onvif_Function.buildRequestBody() + soapBodyEnd
            }
            val requestBody = RequestBody.create(reqBodyType, xmlBodyString)
            if (debug) {
                AppUtils.logInfoTagged("ONVIF", "REQUETE = $xmlBodyString")
            }
            try {
                var response = client.newCall(
                    Request.Builder()
                        .url(onvifDevice.buildUrl(onvif_Function))
                        .addHeader("Content-Type", "text/xml; charset=utf-8")
                        .post(requestBody)
                        .build()
                ).execute()
                var code = response.code()
                // The body is read once and kept, since an OkHttp response body can be consumed
                // only once. A missing body becomes an empty string.
                var responseText = response.body()?.string() ?: ""

                if (code == 401) {
                    AppUtils.logErrorTagged("ONVIF", "ERREUR 401, nouvelle methode d'autentification pour " + onvif_Function.operation)
                    // A 401 without a WWW-Authenticate header throws here and ends in the catch
                    // block with code -1.
                    val wwwAuthenticate = response.header("WWW-Authenticate")!!
                    val login = onvifDevice.login
                    val password = onvifDevice.mdp
                    // The digest uri is the service path alone, without scheme and host, and is an
                    // empty string when the service has no path.
                    val uri = onvifDevice.servicePaths[onvif_Function.operation.service] ?:""
                    val digest = DigestAuth(login, password, uri, wwwAuthenticate)
                    val authHeader = digest.toHeaderValue()
                    // Posts the same requestBody again with the digest header. The authenticator
                    // returns null for it because it already carries Authorization, so a second
                    // 401 falls through to the non-200 result.
                    response = client.newCall(
                        Request.Builder()
                            .url(onvifDevice.buildUrl(onvif_Function))
                            .addHeader("Content-Type", "text/xml; charset=utf-8")
                            .addHeader("Authorization", authHeader)
                            .post(requestBody)
                            .build()
                    ).execute()

                    code = response.code()
                    responseText = response.body()?.string() ?: ""
                }

                if (code != 200) {
                    AppUtils.logErrorLong("ONVIF", "Code = $code , REPONSE = $responseText")
                    // The message is the code, a dash, the HTTP reason phrase, a newline and the
                    // body, for example '500 - Internal Server Error' followed by the fault XML.
                    return OnvifResult(false, code.toString() + " - " + response.message() + "\n" + responseText, code)
                }
                if (debug) {
                    AppUtils.logInfoLong("ONVIF", "Code = $code , REPONSE = $responseText")
                }
                // The Boolean from parseResponse alone decides success. A false here still reports
                // HTTP code 200.
                return if ( onvif_Function.parseResponse(responseText)){
                    OnvifResult(true, "", code)
                } else {
                    AppUtils.logErrorLong("ONVIF", "Code = $code , Parsing XML error")
                    OnvifResult(false, "Parsing error", code)
                }
            } catch (e: Exception) {
                AppUtils.logExceptionTagged("ONVIF","Exception", e)
                e.printStackTrace()
                return OnvifResult(false, "Exception", -1)
            }
        }


        /**
         * Differs from sendRequest in three ways. The caller supplies the body and the action
         * suffix. The client has no authenticator, so a 401 goes straight to the digest retry. A
         * 200 returns the raw response text as the message without parsing.
         */
        fun sendServiceRequest( onvifDevice: OnvifDevice,  service: OnvifService,  soapActionUrl: String,  commande: String,  securityHeader: OnvifSecurityHeader?,  debug: Boolean) : OnvifResult{
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()

            // The action is the service's path with soapActionUrl appended.
            val reqBodyType = MediaType.parse("application/soap+xml; charset=utf-8; action=" + onvifDevice.servicePaths[service] + soapActionUrl)

            val xmlBodyString: String
            if (securityHeader != null) {
                securityHeader.setDebug(debug)
                val securityXml = securityHeader.buildSecurityHeader()
                xmlBodyString = soapHeader + securityXml + soapBodyStart + commande + soapBodyEnd
            } else {
                xmlBodyString = soapHeader + soapBodyStart + commande + soapBodyEnd
            }
            val requestBody = RequestBody.create(reqBodyType, xmlBodyString)
            if (debug) {
                AppUtils.logInfoTagged("ONVIF", "REQUETE = $xmlBodyString")
            }
            try {

                var response = client.newCall(
                    Request.Builder()
                        .url(onvifDevice.buildServiceUrl(service))
                        .addHeader("Content-Type", "text/xml; charset=utf-8")
                        .post(requestBody)
                        .build()
                ).execute()
                var code = response.code()
                var responseText = response.body()?.string() ?: ""

                if (code == 401) {
                    AppUtils.logErrorTagged("ONVIF", "ERREUR 401, nouvelle methode d'autentification pour $soapActionUrl")
                    val wwwAuthenticate = response.header("WWW-Authenticate")!!
                    val login = onvifDevice.login
                    val password = onvifDevice.mdp
                    val uri = onvifDevice.servicePaths[service] ?:""
                    val digest = DigestAuth(login, password, uri, wwwAuthenticate)
                    val authHeader = digest.toHeaderValue()
                    response = client.newCall(
                        Request.Builder()
                            .url(onvifDevice.buildServiceUrl(service))
                            .addHeader("Content-Type", "text/xml; charset=utf-8")
                            .addHeader("Authorization", authHeader)
                            .post(requestBody)
                            .build()
                    ).execute()
                    code = response.code()
                    responseText = response.body()?.string() ?: ""
                }

                if (code != 200) {
                    AppUtils.logErrorLong("ONVIF", "Code = $code , REPONSE = $responseText")
                    return OnvifResult(
                        false,
                        code.toString() + " - " + response.message() + "\n" + responseText,
                        code
                    )
                }
                if (debug) {
                    AppUtils.logInfoLong("ONVIF", "Code = $code , REPONSE = $responseText")
                }
                // On success the message carries the whole response body for the caller to parse.
                return OnvifResult(true, responseText, code)
            } catch (e: Exception) {
                AppUtils.logExceptionTagged("ONVIF","Exception", e)
                e.printStackTrace()
                return OnvifResult(false, "Exception", -1)
            }
        }
    }

    /**
     * Holds one call outcome, and equality and hash cover all three fields. code is the HTTP
     * status, or -1 when an exception meant no usable response.
     */
    class OnvifResult(val success: Boolean,val message: String,val code: Int){
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is OnvifResult) return false

            if (success != other.success) return false
            if (message != other.message) return false
            if (code != other.code) return false

            return true
        }

        override fun hashCode(): Int {
            var result = if (success) 1 else 0
            result = 31 * result + message.hashCode()
            result = 31 * result + code
            return result
        }

        override fun toString(): String {
            return "Success $success  codeHTTP=$code,  message=$message"
        }

    }


    /**
     * Builds one Digest Authorization header value from a WWW-Authenticate challenge. The
     * challenge is parsed once in init.
     */
    class DigestAuth(private val username: String, private val password: String, private val uri: String, private val digestHeader: String) {
        private var realm = ""
        private var nonce = ""
        private var qop = ""
        private var cnonce = ""
        /**
         * Nothing here increments the nonce count, and each instance is created for a single
         * retried request.
         */
        private var nc = "00000001"
        private var opaque = ""

        init {
            parseDigestHeader()
        }

        fun toHeaderValue(): String {
            // Follows the qop form of HTTP Digest. HA1 hashes user, realm and password, HA2 hashes
            // method and uri, and the response hashes HA1, nonce, nc, cnonce, qop and HA2. The
            // method is fixed to POST, matching both send methods.
            val ha1 = md5("$username:$realm:$password")
            val ha2 = md5("POST:$uri")
            val response = md5("$ha1:$nonce:$nc:$cnonce:$qop:$ha2")

            return "Digest username=\"$username\", realm=\"$realm\", nonce=\"$nonce\", " +
                    "uri=\"$uri\", response=\"$response\", cnonce=\"$cnonce\", " +
                    "nc=$nc, qop=\"$qop\"" +
                    (if (opaque.isNotEmpty()) ", opaque=\"$opaque\"" else "")
        }

        private fun md5(input: String): String {
            return AppUtils.hashString(input, "MD5")
        }

        private fun parseDigestHeader() {
            Log.d("DIGEST HEADER", digestHeader)
            // Drops the first seven characters, the length of 'Digest ' with its trailing space. A
            // header shorter than that throws, and the caller's catch block handles it.
            val authString = digestHeader.substring(7) // remove "Digest " prefix
            val authFields = splitAuthFields(authString)

            // A missing realm or nonce falls back to the literal field name, and a missing qop
            // falls back to 'auth'.
            realm = authFields["realm"] ?: "realm"
            nonce = authFields["nonce"] ?: "nonce"
            // qop may list several options. For example 'auth,auth-int' splits into 'auth' and
            // 'auth-int', and 'auth' is chosen. A list without 'auth' uses its first entry.
            qop = (authFields["qop"] ?: "auth").split(",").map { it.trim() }.let { if ("auth" in it) "auth" else it.first() }
            opaque = authFields["opaque"] ?: ""
            cnonce = "a1b390a149f9085d64598b75f3a9e0f1"
        }

        /**
         * Splits on commas outside double quotes, so a quoted list such as qop="auth,auth-int"
         * stays one field. Each field is then split only at its first '=', so values that contain
         * '', such as base64 padding, stay whole.
         */
        private fun splitAuthFields(authString: String): Map<String, String> {
            Log.d("ONVIF","splitAuthFields   authString =$authString")
            val split1 = mutableListOf<String>()
            var inQuotes = false
            var start = 0
            authString.forEachIndexed { i, c ->
                if (c == '"') {
                    inQuotes = !inQuotes
                } else if (c == ',' && !inQuotes) {
                    split1.add(authString.substring(start, i))
                    start = i + 1
                }
            }
            split1.add(authString.substring(start))
            Log.d("ONVIF","splitAuthFields   split1 =$split1")
            val map1 = mutableMapOf<String,String>()
            split1.forEach {
                val split2 = it.split("=", limit = 2)
                // Fragments without '=' are skipped, and a repeated key keeps its last value.
                if (split2.size < 2) return@forEach
                val key = split2[0].trim()
                // All quote characters are removed and whitespace is trimmed, so quoted and bare
                // values come out the same.
                val value = split2[1].replace("\"", "").trim()
                map1[key] = value
            }
            return map1
        }
    }
}
