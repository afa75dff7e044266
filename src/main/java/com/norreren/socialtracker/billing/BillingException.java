/*
 * Checked exception for billing failures, with or without a message.
 */
package com.norreren.socialtracker.billing;

public class BillingException extends Exception
{
    public BillingException() { }

    public BillingException(String msg) {
        super(msg);
    }
}
