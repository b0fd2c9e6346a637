package net.telvira.pojavlaunch.warriors.store.model;

public class StoreCategory {
    public long id;
    public String name;
    /** Tabs are ordered by it. */
    public int position;
}
