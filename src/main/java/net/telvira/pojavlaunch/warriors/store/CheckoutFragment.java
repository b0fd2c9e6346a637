/*
 * Reads the product (as Gson JSON under ProductDetailFragment.ARG_PRODUCT_JSON) and the quantity
 * from its arguments. It shows the order summary with the nick that StoreAuth reports as logged
 * in, and on confirm calls createOrderAsync. Store callbacks arrive off the main thread, so each
 * one is posted through the main-looper handler and dropped if the fragment is no longer added. On
 * success the order is serialised into PaymentFragment's arguments and the screen swaps to it; on
 * failure friendlyError's text is shown under the button.
 */
package net.telvira.pojavlaunch.warriors.store;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.util.Locale;

import net.fenvetia.redewarriors.R;
import net.telvira.pojavlaunch.warriors.store.model.StoreOrder;
import net.telvira.pojavlaunch.warriors.store.model.StoreProduct;

/**
 * Confirms the purchase: the product, quantity, total and the nick that receives it. Confirming
 * creates the order and opens {@link PaymentFragment} with it.
 */
public class CheckoutFragment extends Fragment {
    public static final String TAG = "CheckoutFragment";

    /**
     * Bound to the main looper because the store client calls back on OkHttp threads.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_checkout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = requireArguments();
        StoreProduct product = new Gson().fromJson(args.getString(ProductDetailFragment.ARG_PRODUCT_JSON), StoreProduct.class);
        // Defaults to 1 when the caller passed no quantity.
        int quantity = args.getInt("quantity", 1);
        String nick = StoreAuth.getLoggedNick(requireContext());

        view.findViewById(R.id.checkout_back).setOnClickListener(v -> requireActivity().onBackPressed());
        ((TextView) view.findViewById(R.id.checkout_product)).setText(product.name);
        ((TextView) view.findViewById(R.id.checkout_quantity)).setText("Quantidade: " + quantity);
        ((TextView) view.findViewById(R.id.checkout_total)).setText(String.format(
                Locale.forLanguageTag("pt-BR"), "Total: R$ %.2f", product.price * quantity));
        ((TextView) view.findViewById(R.id.checkout_nick)).setText("Entregue para: " + nick);
        TextView error = view.findViewById(R.id.checkout_error);
        Button confirm = view.findViewById(R.id.checkout_confirm);

        confirm.setOnClickListener(v -> {
            // Stays disabled until a reply arrives, so repeated taps cannot create a second order
            // while the first is pending.
            confirm.setEnabled(false);
            error.setVisibility(View.GONE);
            CentralCartStoreClient.get().createOrderAsync(product.id, quantity, nick, new CentralCartStoreClient.Callback<StoreOrder>() {
                @Override
                public void onSuccess(StoreOrder order) {
                    ui.post(() -> {
                        // The reply may arrive after the player left this screen. Without this
                        // check, requireActivity would throw on a detached fragment.
                        if (!isAdded()) return;
                        confirm.setEnabled(true);
                        Bundle b = new Bundle();
                        // The order travels to the payment screen as JSON in the Bundle, the same
                        // way the product came here.
                        b.putString(PaymentFragment.ARG_ORDER_JSON, new Gson().toJson(order));
                        StoreNavigation.swap(requireActivity(), PaymentFragment.class, PaymentFragment.TAG, b);
                    });
                }

                @Override
                public void onError(@NonNull CentralCartStoreClient.StoreApiException e) {
                    ui.post(() -> {
                        if (!isAdded()) return;
                        confirm.setEnabled(true);
                        // For example, an HTTP 429 becomes the wait-and-retry message. The button
                        // is re-enabled so the player can try again.
                        error.setText(CentralCartStoreClient.friendlyError(e));
                        error.setVisibility(View.VISIBLE);
                    });
                }
            });
        });
    }
}
