/*
 * Runs a message producer's work once a client connection is ready. It fills empty byte fields
 * from the producer's lazy producers, serializes the message into the producer's bytes, and then
 * hands the producer to the service with a callback tied to this call. A RuntimeException while
 * producing or serializing ends the call with a failed status instead of sending.
 */
package unnamed;

import android.util.Log;

import com.google.android.gms.common.api.Status;

final class ProducerCallback extends ApiCallContainer.PendingApiCall {
    private final MessageProducer producer;

    ProducerCallback(MessageProducer messageProducer, GoogleApiClient googleApiClient) {
        super(ClearcutApi.API, googleApiClient);
        this.producer = messageProducer;
    }

    @Override
    protected final void produceAndSend(ApiDefinition.Client result) {
        ClearcutClient clearcutClient = (ClearcutClient) result;
        ClearcutCallback clearcutCallback = new ClearcutCallback(this);
        try {
            MessageProducer messageProducer = this.producer;
            // Fill in lazily produced byte fields before serializing the event
            if (!(messageProducer.payloadProducer == null || messageProducer.message.payload.length != 0)) {
                messageProducer.message.payload = messageProducer.payloadProducer.produce();
            }
            if (!(messageProducer.extraProducer == null || messageProducer.message.extraBytes.length != 0)) {
                messageProducer.message.extraBytes = messageProducer.extraProducer.produce();
            }
            MessageLite messageLite = messageProducer.message;
            // Sized exactly from getSerializedSize so toByteArray fills the buffer from offset 0
            // to its end.
            byte[] serialized = new byte[messageLite.getSerializedSize()];
            MessageLite.toByteArray(messageLite, serialized, 0, serialized.length);
            messageProducer.bytes = serialized;
        } catch (RuntimeException runtimeException) {
            Log.e("ClearcutLoggerApiImpl", "derived ClearcutLogger.MessageProducer ", runtimeException);
            // Status code 10 marks the failure, and returning here means sendMessage is never
            // called for this producer.
            Status status = new Status(10, "MessageProducer");
            setFailedResult(status);
            return;
        }
        ((ClearcutService) clearcutClient.getService()).sendMessage(clearcutCallback, this.producer);
    }

    @Override
    public final Result toResult(Status status) {
        return status;
    }
}
