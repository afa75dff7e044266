/*
 * Pairs a response code with a message. Only code 0 (OK) counts as success.
 */
package com.norreren.socialtracker.billing;

/**
 * The result of a billing operation: the billing service's response code, or one of the helper's
 * own negative codes, and a message.
 */
public class Inventory
{
    private final int response;
    private final String message;

    public Inventory(int response, String message)
    {
        this.response = response;
        this.message = message;
    }

    public String getMessage() { return message; }

    /**
     * Every other code fails, whether it is positive and from the service or negative and from the
     * helper.
     */
    public boolean isSuccess() { return response == BillingHelper.OK; }

    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return message + " (response " + response + ")"; }
}
