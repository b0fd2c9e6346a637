/*
 * Walks the in-app store against StoreServer: the category tabs and list, the login gate, the
 * product detail's quantity and total, checkout creating an order with its Pix payment screen,
 * status polling, expiry, an unreachable store and the reading of expiry times. Most tests go
 * list, detail, checkout, payment through openStore, openProduct and buyThreeKits, each step
 * replacing the screen that text() and list() then read. StaticValues.LINK_STORE is static, so a
 * test that points it at its own server leaves stopping that server and restoring AppHost's
 * address to storeBack.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.IOException;

import net.fenvetia.redewarriors.BuildConfig;
import net.fenvetia.redewarriors.R;
import net.telvira.pojavlaunch.warriors.StaticValues;
import net.telvira.pojavlaunch.warriors.store.PaymentFragment;
import net.telvira.pojavlaunch.warriors.store.StoreNavigation;

import org.junit.After;
import org.junit.Test;

import standins.AppHost;
import standins.StoreServer;

public class StoreTest extends AppTestCase {
    /**
     * Server built by a single test with its own settings; null unless that test ran.
     */
    private StoreServer shortLived;

    @After
    public void storeBack() {
        if (shortLived != null) shortLived.stop();
        StaticValues.LINK_STORE = AppHost.store.baseUrl();
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    private RecyclerView list() {
        return (RecyclerView) host.find("store_list");
    }

    private void openStore() {
        launchLoggedIn("Comprador");
        host.step("store_button");
    }

    /**
     * Looks only at the rows the RecyclerView has laid out and needs an exact name match, failing
     * the test if none matches; settling lets the detail screen open before the caller reads it.
     */
    private void openProduct(String name) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (((TextView) item.findViewById(R.id.store_item_name)).getText().toString().equals(name)) {
                item.performClick();
                host.settle();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** From the list to the payment of three Kit Iniciante. */
    private void buyThreeKits() {
        // Two plus clicks take the quantity from 1 to 3 before buying, so the payment is for 3 ×
        // R$ 12,50 = R$ 37,50.
        openStore();
        openProduct("Kit Iniciante");
        host.step("detail_qty_plus");
        host.step("detail_qty_plus");
        host.step("detail_buy_button");
        host.step("checkout_confirm");
    }

    @Test
    public void theListHasATabPerCategoryInPositionOrderAndATabFilters() {
        openStore();
        TabLayout tabs = (TabLayout) host.find("store_tabs");
        String[] names = {"TUDO", "VIPS", "KITS", "CASH"};
        assertEquals(names.length, tabs.getTabCount());
        for (int i = 0; i < names.length; i++) assertEquals(names[i], tabs.getTabAt(i).getText().toString());
        // TUDO lists all 7 products; selecting tab 2, KITS, leaves 2 with Kit Iniciante first.
        assertEquals(7, list().getAdapter().getItemCount());

        tabs.getTabAt(2).select();
        host.settle();
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Kit Iniciante", ((TextView) list().getChildAt(0).findViewById(R.id.store_item_name)).getText().toString());
    }

    @Test
    public void theStoreAsksForALoginFirst() {
        host = AppHost.launch();
        host.step("store_button");
        assertEquals("FAÇA LOGIN PRIMEIRO", text("warriors_dialog_title"));
    }

    @Test
    public void theDetailChangesTheQuantityAndTheTotal() {
        openStore();
        openProduct("Kit Iniciante");
        assertEquals("R$ 12,50", text("detail_price"));
        assertTrue(shadowOf((WebView) host.find("detail_description_web")).getLastLoadDataWithBaseURL().data.contains("Kit Iniciante"));
        // Minus at quantity 1 stays at 1; each plus adds one and the price is unit price times
        // quantity, R$ 37,50 for 3, and 50 further clicks from 3 stop at 50.
        host.step("detail_qty_minus");
        assertEquals("1", text("detail_qty_text"));
        host.step("detail_qty_plus");
        host.step("detail_qty_plus");
        assertEquals("3", text("detail_qty_text"));
        assertEquals("R$ 37,50", text("detail_price"));
        for (int i = 0; i < 50; i++) host.find("detail_qty_plus").performClick();
        assertEquals("50", text("detail_qty_text"));

        host.step("back");
        openProduct("VIP Guerreiro");
        // VIP Guerreiro hides the quantity row entirely.
        assertEquals(View.GONE, host.find("detail_quantity_row").getVisibility());
    }

    @Test
    public void checkoutCreatesTheOrderAndOpensItsPixPayment() {
        buyThreeKits();
        assertEquals("R$ 37,50", text("payment_price"));
        assertNotNull(((ImageView) host.find("payment_qr")).getDrawable());
        assertTrue(text("payment_timer").startsWith("Expira em 1"));
        // The server keeps each created order, so it is looked up by nick and must record the
        // quantity 3 chosen on the detail screen.
        StoreServer.Order order = AppHost.store.orders.values().stream().filter(o -> o.nick.equals("Comprador")).findFirst().get();
        assertEquals(3, order.quantity);

        host.step("payment_copy");
        ClipboardManager clipboard = app().getSystemService(ClipboardManager.class);
        // The copied Pix text must contain pedido= followed by the id of that order.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("pedido=" + order.id));
    }

    @Test
    public void checkoutShowsTheNickItDeliversTo() {
        openStore();
        openProduct("VIP Guerreiro");
        host.step("detail_buy_button");
        // Buying from the detail without changing the quantity shows the logged-in nick and a
        // total of R$ 19,90.
        assertEquals("Entregue para: Comprador", text("checkout_nick"));
        assertEquals("Total: R$ 19,90", text("checkout_total"));
    }

    @Test
    public void paymentPollsTheStatusUntilPaid() {
        buyThreeKits();
        host.step("wait");
        assertEquals("AGUARDANDO PAGAMENTO", text("payment_status_label"));
        // the billing stand-in never pays: the test marks the order paid
        AppHost.store.orders.values().forEach(order -> order.status = "APPROVED");
        // Two waits give the screen time to poll again after the status change; the away step then
        // switches the timer text to the in-game instruction.
        host.step("wait");
        host.step("wait");
        assertEquals("PAGAMENTO APROVADO", text("payment_status_label"));
        host.step("away");
        assertEquals("Conclua dentro do jogo conectando-se ao servidor.", text("payment_timer"));
    }

    @Test
    public void anOrderThatRunsOutOfTimeShowsExpired() throws IOException {
        // This server is built with 2000 as its second argument instead of the 0 used elsewhere,
        // and after two waits its order must read as expired.
        shortLived = (StoreServer) new StoreServer(BuildConfig.STORE_API_TOKEN, 2000).start();
        StaticValues.LINK_STORE = shortLived.baseUrl();
        buyThreeKits();
        host.step("wait");
        host.step("wait");
        assertEquals("EXPIRADO", text("payment_status_label"));
        assertEquals("Pedido expirado", text("payment_timer"));
    }

    @Test
    public void withTheStoreDownTheListSaysWhy() throws IOException {
        // Starting and then stopping a server leaves an address with nothing listening, so the
        // list shows the no-connection message.
        StoreServer down = (StoreServer) new StoreServer(BuildConfig.STORE_API_TOKEN, 0).start();
        down.stop();
        StaticValues.LINK_STORE = down.baseUrl();
        openStore();
        assertEquals("Sem conexão com a loja. Verifique sua internet e tente de novo.", text("store_message"));
    }

    @Test
    public void theExpiryIsReadWithOrWithoutMillisAndOffset() {
        host = AppHost.launch();
        // A time with milliseconds and Z, or with an offset, gives a timer beginning "Expira em ";
        // text that is not a time gives an empty timer, and the check ties an empty timer to an
        // empty expected prefix.
        String[][] cases = {{"2999-01-01T10:00:00.123Z", "Expira em "}, {"2999-01-01T10:00:00-03:00", "Expira em "}, {"amanhã", ""}};
        for (String[] c : cases) {
            Bundle args = new Bundle();
            args.putString(PaymentFragment.ARG_ORDER_JSON, "{\"orderId\":\"1\",\"pixCode\":\"pix\",\"expiresAt\":\"" + c[0] + "\"}");
            // Opens PaymentFragment directly with the order JSON as its arguments, skipping
            // checkout, once per case.
            StoreNavigation.swap((FragmentActivity) host.top(), PaymentFragment.class, PaymentFragment.TAG, args);
            host.settle();
            assertTrue(c[0], text("payment_timer").startsWith(c[1]) && (c[1].isEmpty() == text("payment_timer").isEmpty()));
        }
    }
}
