package unnamed;

/**
 * Pairs a non-null status with its error code; both are fixed at construction.
 */
final class ConnectionResultHolder {
    private final ConnectionStatus result;
    private final int errorCode;

    ConnectionResultHolder(ConnectionStatus result, int errorCode) {
        Checks.checkNotNull(result);
        this.result = result;
        this.errorCode = errorCode;
    }

    final int getErrorCode() {
        return this.errorCode;
    }

    final ConnectionStatus getResult() {
        return this.result;
    }
}
