package net.telvira.pojavlaunch.warriors.store.model;

/** An order to pay with Pix: the code to copy, its QR image and the time it expires (ISO 8601). */
public class StoreOrder {
    public String orderId;
    public String pixCode;
    public String qrCodePngBase64;
    public String priceDisplay;
    public String expiresAt;
}
