/*
 * Shows the store's product catalogue as a list, or a two-column grid in landscape, optionally
 * split into category tabs, and opens a product's detail screen on tap. onViewCreated binds the
 * views and starts loadAll, which fetches every product page in sequence and the category list at
 * the same time. Both results come back on the main thread through the ui handler, and whichever
 * finishes second calls buildTabsAndShow. That method builds the tabs, and applyFilter then picks
 * products from allProducts; each later tab change filters that list again without a new request.
 * The three show methods each leave exactly one of spinner, list or message visible.
 */
package net.telvira.pojavlaunch.warriors.store;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fenvetia.redewarriors.R;
import net.telvira.pojavlaunch.warriors.store.model.CategoriesResponse;
import net.telvira.pojavlaunch.warriors.store.model.ProductsPage;
import net.telvira.pojavlaunch.warriors.store.model.StoreCategory;
import net.telvira.pojavlaunch.warriors.store.model.StoreProduct;

/** Lista de produtos da loja. Ao tocar, abre {@link ProductDetailFragment} sem sair das abas. */
public class StoreFragment extends Fragment {
    public static final String TAG = "StoreFragment";
    /**
     * Sentinel id meaning no filter: applyFilter returns allProducts unchanged for it rather than
     * comparing ids, and a selected tab without a Long tag falls back to it.
     */
    private static final long CATEGORY_ALL = -1L;

    private RecyclerView list;
    private ProgressBar progress;
    private TextView messageView;
    private TabLayout tabs;
    private FrameLayout tabsContainer;
    private ImageView tabsChevronRight;
    private ObjectAnimator chevronPulse;
    private StoreAdapter adapter;
    /**
     * Main-thread handler: every client callback posts through it, so allProducts, the views and
     * the done flags are only touched on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Replaced, not appended to, once product loading ends; until then it is empty, which
     * buildTabsAndShow treats as having no products.
     */
    private List<StoreProduct> allProducts = new ArrayList<>();
    private final List<TabEntry> tabEntries = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = view.findViewById(R.id.store_list);
        progress = view.findViewById(R.id.store_progress);
        messageView = view.findViewById(R.id.store_message);
        tabs = view.findViewById(R.id.store_tabs);
        tabsContainer = view.findViewById(R.id.store_tabs_container);
        tabsChevronRight = view.findViewById(R.id.store_tabs_chevron_right);

        // The adapter hands the tapped product back to openProduct.
        adapter = new StoreAdapter(this::openProduct);

        boolean landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) {
            list.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        } else {
            list.setLayoutManager(new LinearLayoutManager(requireContext()));
        }
        list.setAdapter(adapter);

        ImageButton back = view.findViewById(R.id.store_back);
        back.setOnClickListener(v -> requireActivity().onBackPressed());

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Object tag = tab.getTag();
                // Tags are set to Long category ids in buildTabsAndShow; a tab without one is
                // treated as the all tab.
                long catId = tag instanceof Long ? (Long) tag : CATEGORY_ALL;
                applyFilter(catId);
            }

            @Override public void onTabUnselected(TabLayout.Tab tab) { }
            @Override public void onTabReselected(TabLayout.Tab tab) { }
        });

        loadAll();
    }

    private void openProduct(StoreProduct product) {
        Bundle args = new Bundle();
        // The product travels as a Gson JSON string in the arguments, and the detail screen
        // rebuilds it from there rather than receiving this object.
        args.putString(ProductDetailFragment.ARG_PRODUCT_JSON, new Gson().toJson(product));
        StoreNavigation.swap(requireActivity(), ProductDetailFragment.class, ProductDetailFragment.TAG, args);
    }

    private void loadAll() {
        showLoading();
        // One-element arrays act as flags the lambdas can change. Both completions run on the main
        // thread, so whichever of products and categories finishes second sees the other's flag
        // already set and builds the tabs once.
        final boolean[] productsDone = {false};
        final boolean[] categoriesDone = {false};
        List<StoreCategory>[] categoriesBox = new List[]{null};

        loadProductsPage(1, new ArrayList<>(), () -> {
            productsDone[0] = true;
            if (categoriesDone[0]) buildTabsAndShow(categoriesBox[0]);
        });

        // Categories are requested alongside the first product page, not after it.
        CentralCartStoreClient.get().listCategoriesAsync(new CentralCartStoreClient.Callback<CategoriesResponse>() {
            @Override
            public void onSuccess(CategoriesResponse result) {
                ui.post(() -> {
                    if (!isAdded()) return;
                    categoriesBox[0] = result.data != null ? result.data : new ArrayList<>();
                    categoriesDone[0] = true;
                    if (productsDone[0]) buildTabsAndShow(categoriesBox[0]);
                });
            }

            @Override
            public void onError(@NonNull CentralCartStoreClient.StoreApiException error) {
                // Categorias são opcionais: se falhar, ainda mostramos os produtos
                ui.post(() -> {
                    if (!isAdded()) return;
                    categoriesBox[0] = new ArrayList<>();
                    categoriesDone[0] = true;
                    if (productsDone[0]) buildTabsAndShow(categoriesBox[0]);
                });
            }
        });
    }

    /**
     * Fetches pages one at a time, passing the same accumulator down the recursion; the next page
     * is only requested after the previous one arrives. Example: meta with current_page 1 and
     * last_page 3 leads to pages 2 and 3, after which allProducts holds all three pages' items and
     * onDone runs.
     */
    private void loadProductsPage(int page, List<StoreProduct> accumulator, Runnable onDone) {
        if (page > 20) { // trava de segurança
            allProducts = accumulator;
            onDone.run();
            return;
        }
        CentralCartStoreClient.get().listProductsAsync(page, null, new CentralCartStoreClient.Callback<ProductsPage>() {
            @Override
            public void onSuccess(ProductsPage result) {
                ui.post(() -> {
                    // If the fragment was detached in the meantime, the chain stops here and
                    // onDone is not run.
                    if (!isAdded()) return;
                    if (result.data != null) accumulator.addAll(result.data);
                    // A response without meta counts as the last page.
                    boolean hasMore = result.meta != null
                            && result.meta.current_page < result.meta.last_page;
                    if (hasMore) {
                        loadProductsPage(page + 1, accumulator, onDone);
                    } else {
                        allProducts = accumulator;
                        onDone.run();
                    }
                });
            }

            @Override
            public void onError(@NonNull CentralCartStoreClient.StoreApiException error) {
                ui.post(() -> {
                    if (!isAdded()) return;
                    // A failure on page 1 shows the error text and returns without calling onDone,
                    // so no tabs are built; a failure on a later page keeps the products gathered
                    // so far and finishes normally.
                    if (page == 1) {
                        showMessage(CentralCartStoreClient.friendlyError(error));
                    } else {
                        allProducts = accumulator;
                        onDone.run();
                    }
                });
            }
        });
    }

    /** Monta as abas (só quando há mais de 1 categoria) e aplica o filtro inicial. */
    private void buildTabsAndShow(List<StoreCategory> categories) {
        // Runs only after both loads have finished; an empty catalogue shows this message and
        // leaves the tabs as they were.
        if (allProducts.isEmpty()) {
            showMessage("Nenhum produto disponível no momento.");
            return;
        }

        Map<Long, StoreCategory> byId = new HashMap<>();
        if (categories != null) {
            // If the response repeats a category id, the last entry wins.
            for (StoreCategory c : categories) byId.put(c.id, c);
        }

        // Categorias presentes nos produtos, depois ordenadas por position
        LinkedHashMap<Long, String> usedCats = new LinkedHashMap<>();
        for (StoreProduct p : allProducts) {
            // Products without a category get no tab of their own but still appear under the all
            // tab. Each category is named from the response, or "Categoria <id>" when it is
            // unknown or its name is blank.
            if (p.categoryId == null || usedCats.containsKey(p.categoryId)) continue;
            StoreCategory c = byId.get(p.categoryId);
            String name = (c != null && c.name != null && !c.name.isEmpty())
                    ? c.name
                    : "Categoria " + p.categoryId;
            usedCats.put(p.categoryId, name);
        }
        List<Map.Entry<Long, String>> ordered = new ArrayList<>(usedCats.entrySet());
        // Without category data the tabs keep the order in which categories first appear among the
        // products. Otherwise they sort by ascending position, unknown ids go last as MAX_VALUE,
        // and the stable sort keeps first-appearance order for ties. Example: ids 7 (position 2),
        // 3 (position 0) and 9 (not listed) come out as 3, 7, 9.
        if (!byId.isEmpty()) {
            Collections.sort(ordered, (a, b) -> {
                StoreCategory ca = byId.get(a.getKey());
                StoreCategory cb = byId.get(b.getKey());
                int pa = ca != null ? ca.position : Integer.MAX_VALUE;
                int pb = cb != null ? cb.position : Integer.MAX_VALUE;
                return Integer.compare(pa, pb);
            });
        }

        // Clearing first makes a repeated build replace the tabs instead of adding to them.
        tabEntries.clear();
        tabs.removeAllTabs();

        // With one category or none, the tab bar is hidden and the list shows all products.
        boolean showTabs = ordered.size() > 1;
        if (showTabs) {
            tabEntries.add(new TabEntry(CATEGORY_ALL, "TUDO"));
            TabLayout.Tab tabAll = tabs.newTab().setText("TUDO");
            tabAll.setTag(CATEGORY_ALL);
            tabs.addTab(tabAll);

            for (Map.Entry<Long, String> e : ordered) {
                tabEntries.add(new TabEntry(e.getKey(), e.getValue()));
                TabLayout.Tab t = tabs.newTab().setText(e.getValue().toUpperCase());
                t.setTag(e.getKey());
                tabs.addTab(t);
            }
            if (tabsContainer != null) tabsContainer.setVisibility(View.VISIBLE);
            setupTabsScrollIndicator();
        } else {
            if (tabsContainer != null) tabsContainer.setVisibility(View.GONE);
        }

        // Every build starts on the unfiltered list.
        applyFilter(CATEGORY_ALL);
    }

    /** Mostra a seta ">" no canto direito apenas quando ainda há abas fora da tela. */
    private void setupTabsScrollIndicator() {
        if (tabs == null || tabsChevronRight == null) return;
        Runnable updateChevron = () -> {
            if (!isAdded() || tabs == null || tabsChevronRight == null) return;
            // canScrollHorizontally(1) is true while more tabs lie to the right. The visibility
            // checks act only when that state changes, so the pulse is not restarted on every
            // scroll event.
            boolean canScrollRight = tabs.canScrollHorizontally(1);
            if (canScrollRight) {
                if (tabsChevronRight.getVisibility() != View.VISIBLE) {
                    tabsChevronRight.setVisibility(View.VISIBLE);
                    startChevronPulse();
                }
            } else if (tabsChevronRight.getVisibility() == View.VISIBLE) {
                stopChevronPulse();
                tabsChevronRight.setVisibility(View.GONE);
            }
        };
        // Set on the tabs themselves, so the listener goes away with this view.
        tabs.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> updateChevron.run());
        // Posted so the first check runs after the new tabs have been laid out and their scroll
        // range is known.
        tabs.post(updateChevron);
    }

    /** Pequeno "vai-e-volta" periódico para chamar atenção para a seta. */
    private void startChevronPulse() {
        if (tabsChevronRight == null) return;
        // A running pulse is left alone, so repeated calls never stack animators.
        if (chevronPulse != null && chevronPulse.isStarted()) return;
        float density = getResources().getDisplayMetrics().density;
        // Converts 6 dp to pixels: at density 2 the arrow moves 12 px left and back over 1100 ms,
        // repeating until stopChevronPulse cancels it.
        float travel = 6f * density;
        chevronPulse = ObjectAnimator.ofFloat(tabsChevronRight, "translationX", 0f, -travel, 0f);
        chevronPulse.setDuration(1100);
        chevronPulse.setRepeatCount(ValueAnimator.INFINITE);
        chevronPulse.setInterpolator(new AccelerateDecelerateInterpolator());
        chevronPulse.start();
    }

    private void stopChevronPulse() {
        if (chevronPulse != null) {
            chevronPulse.cancel();
            chevronPulse = null;
        }
        // Resets the offset, since cancelling can leave the arrow partway through its movement.
        if (tabsChevronRight != null) tabsChevronRight.setTranslationX(0f);
    }

    @Override
    public void onDestroyView() {
        // The endlessly repeating animator targets the arrow view, so it is cancelled before that
        // view is torn down.
        stopChevronPulse();
        super.onDestroyView();
    }

    private void applyFilter(long categoryId) {
        List<StoreProduct> filtered;
        if (categoryId == CATEGORY_ALL) {
            filtered = allProducts;
        } else {
            filtered = new ArrayList<>();
            for (StoreProduct p : allProducts) {
                // categoryId is a boxed Long, so the null check must come first: comparing it with
                // a long unboxes it. Example: with filter 7, only products whose categoryId is 7
                // are kept.
                if (p.categoryId != null && p.categoryId == categoryId) filtered.add(p);
            }
        }
        if (filtered.isEmpty()) {
            // Emptying the adapter keeps the previous tab's products from staying in the hidden
            // list.
            adapter.setItems(Collections.emptyList());
            showMessage("Nenhum produto nesta categoria.");
        } else {
            adapter.setItems(filtered);
            showList();
        }
    }

    private void showLoading() {
        progress.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
    }

    private void showList() {
        progress.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);
    }

    private void showMessage(String message) {
        progress.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * Pairs a tab's category id with its display name; entries are added in the same order as the
     * tabs.
     */
    private static class TabEntry {
        final long id;
        final String name;

        TabEntry(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
