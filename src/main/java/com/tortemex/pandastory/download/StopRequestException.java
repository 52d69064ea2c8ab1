package com.tortemex.pandastory.download;

/**
 * Ends a download with the status it should be stored with.
 */
class StopRequestException extends Exception {

    /**
     * Set once by the constructor; the catching code reads it through getFinalStatus.
     */
    private final int finalStatus;

    public StopRequestException(int finalStatus, String message) {
        super(message);
        this.finalStatus = finalStatus;
    }

    public StopRequestException(int finalStatus, String message, Throwable cause) {
        super(message, cause);
        this.finalStatus = finalStatus;
    }

    public int getFinalStatus() {
        return finalStatus;
    }
}
