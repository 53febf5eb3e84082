package com.brivelor.cloud.analytics;

public class KiiAnalyticsException extends Exception {

    private static final long serialVersionUID = 1L;
    /**
     * This stays null unless the constructor with a status code is used. That is why the getter
     * returns Integer and not int.
     */
    private Integer statusCode = null;
    private String responseBodyText = null;

    public KiiAnalyticsException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public KiiAnalyticsException(String detailMessage, Throwable throwable, int statusCode,
            String responseBody) {
        super(detailMessage, throwable);
        this.statusCode = statusCode;
        this.responseBodyText = responseBody;
    }

    /**
     * Returns Http status code
     * 
     * @return Http status code if the exception produced by server. Null otherwise.
     */
    public Integer getStatusCode() {
        return statusCode;
    }

    /**
     * Returns response body text
     * 
     * @return response body text if the exception has. Null otherwise.
     */
    public String responseBody() {
        return responseBodyText;
    }

    /**
     * This override only delegates, so the cause is the throwable given to the constructor.
     */
    @Override
    public Throwable getCause() {
        return super.getCause();
    }
}
