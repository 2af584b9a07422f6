package com.wellavik.musicplayer.music.mp3.edge.billing.result;

/** Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get the message by calling
 * {@link #getMessage()}. You can also inquire whether a result is a
 * success by calling {@link #isSuccess()}.
 */
public class BillingResult {
    int responseCode;
    String message;

    public BillingResult(int response, String message) {
        this.responseCode = response;
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.describeResponse(response);
        }
        else {
            this.message = message + " (response: " + IabHelper.describeResponse(response) + ")";
        }
    }
    public String getMessage() { return message; }
    public boolean isSuccess() { return responseCode == 0; }

    @Override public String toString() { return "IabResult: " + getMessage(); }
}
