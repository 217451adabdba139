package de.pelnevan.comunio2016.billing;

/**
 * Outcome of a store operation: a response code (0 is success) and its message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return "IabResult: " + mMessage + " (" + mResponse + ")"; }
}
