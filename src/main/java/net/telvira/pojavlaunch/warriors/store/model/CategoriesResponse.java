/*
 * Gson target for the categories reply, whose data field holds the list of categories.
 */
package net.telvira.pojavlaunch.warriors.store.model;

import java.util.List;

public class CategoriesResponse {
    public List<StoreCategory> data;
}
