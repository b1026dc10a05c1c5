/*
 * Holds the ticket from a pre-grant answer, read-only, with Gson filling the field by its own
 * name.
 */
package com.dalvivex.sdk.platform.entity;

/** The answer to a pre-grant: the ticket that the code sent by email or SMS is checked against. */
public class PreGrantTicketEntity {
    private String ticket;

    public String getTicket() {
        return ticket;
    }
}
