/*
 * Gson target for an order's status reply: a status value and its text for display.
 */
package net.telvira.pojavlaunch.warriors.store.model;

public class StoreOrderStatus {
    public String status;
    public String statusDisplay;
}
