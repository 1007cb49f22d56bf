/*
 * Holds one server reply as a fixed status code, status message and data string, with toString
 * joining all three into one labelled line.
 */
package com.cymevo.visitor;

/**
 *Holds the status code, status message and data of a server response.
 */
public class AppResponseBean
{
    /**
     * The defaults of 0 and null are always overwritten, since the only constructor sets all three
     * fields.
     */
    private int statusCode = 0;
    private String statusMessage = null;
    private String appData = null;

    public AppResponseBean(int statusCode, String statusMessage, String appData)
    {
        this.appData = appData;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getAppData() {
        return appData;
    }

    public String toString()
    {
        return " App staus code: " +statusCode +" App status message: " +statusMessage +" App response: " +appData;
    }
}
