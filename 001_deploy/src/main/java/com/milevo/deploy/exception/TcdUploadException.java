package com.milevo.deploy.exception;

/**
 * 파일 업로드에 사용되는 Exception Class.
 */
public class TcdUploadException extends Exception {



    /**
     * Fixed version number, so serialized instances stay readable as long as the class shape is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;


    /**
     * Constructor.
     */
    public TcdUploadException() {
        super();
    }


    /**
     * Constructor.
     * 
     * @param message
     *            Exception Message
     */
    public TcdUploadException(String message) {
        super(message);
    }


    /**
     * Constructor.
     * 
     * @param message
     *            Exception Message
     * @param cause
     *            Exception Cause
     */
    public TcdUploadException(String message, Throwable cause) {
        // Keeps the underlying cause, so its stack trace is reported with this one.
        super(message, cause);
    }
}
