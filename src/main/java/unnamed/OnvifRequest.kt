/*
 * Each request class implements these: operation, SOAP action, request body, response parsing.
 */
package unnamed

internal interface OnvifRequest {
    val operation: OnvifOperation

    val soapAction: String

    fun buildRequestBody(): String

    fun parseResponse(response: String): Boolean
}
