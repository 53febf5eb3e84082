package com.brivelor.cloud.storage.exception;

/**
 * Exception holds any Cloud Middleware data such as error, error description, response header, etc.
 */
public class CloudExecutionException extends Exception {

    private static final long serialVersionUID = 1L;
    
    private static final String ERROR_BAD_STATUS_CODE = "BAD_STATUS_CODE";
    
    private String mError = null;
    private String mException = null;
    private String mErrorDescription = null;
    private int mStatus = -1;
    private String mBody = null;
    
    
    
    /**
     * Leaves every field at its default: status -1 and all strings null, so getMessage() prints
     * "null" for each.
     */
    protected CloudExecutionException() {
        
    }
    
    /**
     * Basic constructor for the exception for bad REST responses.
     * 
     * @param status HTTP response status.
     * @param body HTTP response body.
     * @param error Application Cloud specific error information.
     * @param exception Application Cloud specific exception information 
     *        (may include class names, exception messaging, etc.).
     * @param errorDescription Application Cloud specific descriptive error information, as it relates 
     *        to the API parameters.
     */
    public CloudExecutionException(int status, String body, String error,
                                   String exception, String errorDescription) {
        // Stores the server-supplied parts as given; any of them may be null, and nothing is
        // derived from the body here.
        mError = error;
        mException = exception;
        mErrorDescription = errorDescription;
        mStatus = status;
        mBody = body;
    }
    
    /**
     * Basic constructor for the generic exception.
     * 
     * @param status HTTP response status.
     * @param body HTTP response body.
     */
    public CloudExecutionException(int status, String body) {
        // Builds the description from status and body, e.g. status 404 with body "x" gives
        // "Status: 404\nBody: x".
        StringBuffer sb = new StringBuffer();
        sb.append("Status: " + status);
        sb.append("\n");
        sb.append("Body: ");
        sb.append(body);
        mStatus = status;
        mBody = body;
        // Fixed marker so callers can tell this generic failure apart from one carrying a server
        // error code; mException stays null.
        mError = ERROR_BAD_STATUS_CODE;
        mErrorDescription = sb.toString();
    }
    
    /**
     * Application Cloud specific error information.
     * @return
     */
    public String getError(){
        return mError;
    }
    
    /**
     * Application Cloud specific descriptive error information, as it relates 
     * to the API parameters.
     * @return
     */
    public String getErrorDetails(){
        return mErrorDescription;
    }
    
    /**
     * Application Cloud specific exception information (may include class names, exception messaging, 
     * etc.).
     * @return
     */
    public String getException(){
        return mException;
    }
    
    
    /**
     * HTTP response status.
     * @return
     */
    public int getStatus() {
        return mStatus;
    }
    
    /**
     * HTTP response body.
     * @return
     */
    public String getBody() {
        return mBody;
    }
    
    /**
     * Error Message.
     * @return
     */
    @Override
    public String getMessage() {
        // Prints status twice, once as "Status" and once as "HTTP Response Status"; null fields
        // appear as the text "null".
        StringBuffer sb = new StringBuffer();
        sb.append("Status: " + mStatus);
        sb.append("\n");
        sb.append("Error: ");
        sb.append(mError);
        sb.append("\n");
        sb.append("Exception: ");
        sb.append(mException);
        sb.append("\n");
        sb.append("Error Description: ");
        sb.append(mErrorDescription);
        sb.append("\n");
        sb.append("HTTP Response Status: ");
        sb.append(mStatus);
        sb.append("\n");
        sb.append("HTTP Response Body: ");
        sb.append(mBody);
        
        return sb.toString();
    }
}
