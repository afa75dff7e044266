/*
 * Checked exception carrying an Inventory built from a response code and message.
 */
package com.norreren.socialtracker.billing;

/**
 * Represents a failure to complete a billing operation.
 */
public class BillingResultException extends Exception
{
    Inventory result;

    public BillingResultException(int response, String message)
    {
        this(new Inventory(response, message));
    }

    public BillingResultException(int response, String message, Exception cause)
    {
        this(new Inventory(response, message), cause);
    }

    public BillingResultException(Inventory result)
    {
        this(result, null);
    }

    public BillingResultException(Inventory r, Exception cause)
    {
        // Every other constructor ends here; the result's message becomes the exception message,
        // and getResult returns the same Inventory.
        super(r.getMessage(), cause);
        result = r;
    }

    public Inventory getResult() { return result; }
}
