package net.telvira.pojavlaunch.warriors.store.model;

import java.util.List;

/** One page of products; meta tells the page and the last page. */
public class ProductsPage {
    public List<StoreProduct> data;
    public Meta meta;

    public static class Meta {
        public int current_page;
        public int last_page;
    }
}
