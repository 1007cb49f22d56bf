package com.cymevo.visitor;

/**
 * Class to represent the response received from the server
 *
 */

class ServerResponseBean {

    /**
     * The system status code here is separate from the application status code inside appResponse.
     * Callers branch on both.
     */
    private int statusCode = 0;
    private String statusMessage = null;
    private AppResponseBean appResponse = null;

    /**
     * Constructor
     *
     * @param statusCode System status code
     * @param statusMessage System status message
     * @param appResponse Application response object
     */
    public ServerResponseBean(int statusCode, String statusMessage, AppResponseBean appResponse) {
        this.appResponse = appResponse;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    /**
     * Other member methods
     */
    public int getStatusCode() {
        return this.statusCode;
    }

    public String getStatusMessage() {
        return this.statusMessage;
    }

    public AppResponseBean getAppResponse() {
        return this.appResponse;
    }

    @Override
    public String toString() {
        // appResponse must be non-null here, or this throws NullPointerException.
        StringBuilder strBuffer = new StringBuilder();
        strBuffer.append(" System status code:").append(statusCode).append(" System status message :")
                .append(statusMessage).append(" App Response :").append(appResponse.toString());
        return strBuffer.toString();
    }

}
