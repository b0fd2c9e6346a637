package net.telvira.pojavlaunch.warriors.store.model;

/** A product of the store. type "MULTIPLE" may be bought in quantity. */
public class StoreProduct {
    public long id;
    public String name;
    public String image;
    /** HTML. */
    public String description;
    public String type;
    public double price;
    public String priceDisplay;
    public Long categoryId;
}
