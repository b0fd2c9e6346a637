/*
 * Shows a Pix payment screen for one store order passed in as JSON. The screen has the price text,
 * a QR image decoded from a base64 PNG, a button that copies the Pix code to the clipboard, and a
 * countdown to the order's expiry. Two runnables share the main-thread handler: timerTask
 * refreshes the countdown every second, and pollTask asks CentralCartStoreClient for the order
 * status every three seconds and passes each result to applyStatus. onResume starts both loops and
 * onPause cancels them, while the polling and finished flags decide whether they reschedule or
 * restart. A final status or reaching the expiry time stops both loops.
 */
package net.telvira.pojavlaunch.warriors.store;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.fenvetia.redewarriors.R;
import net.telvira.pojavlaunch.warriors.store.model.StoreOrder;
import net.telvira.pojavlaunch.warriors.store.model.StoreOrderStatus;

/**
 * PaymentFragment — exibe o QR code Pix vindo do checkout
 * (já em base64 no pedido).
 *
 * Estado dinâmico: a cada 3s faz GET status do pedido; quando vira APPROVED
 * mostra confirmação e para o polling.
 */
public class PaymentFragment extends Fragment {
    public static final String TAG = "PaymentFragment";
    /**
     * Callers store the order as Gson JSON of StoreOrder under this key; onViewCreated leaves the
     * screen when the key is absent or the order has no pixCode.
     */
    public static final String ARG_ORDER_JSON = "order_json";

    private StoreOrder order;

    // Intervalo do polling de status
    private static final long POLL_INTERVAL_MS = 3000L;
    /**
     * Bound to the main looper, so both loops and the status callback touch views on the UI
     * thread, and removeCallbacks in onPause, updateTimer and applyStatus can cancel whatever is
     * still queued.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Gates rescheduling: a status request already in flight cannot be removed from the handler,
     * so its callback checks this flag before queuing the next poll.
     */
    private boolean polling = false;

    private TextView statusLabel;
    private TextView timer;
    private TextView priceView;
    private ImageView qrImage;
    private Button copyButton;

    // Set once the server reports a final status.
    private boolean finished = false;

    // expiresAtMillis pre-computed para a ticagem do timer
    private long expiresAtMillis = 0L;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_payment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        // Without the order argument there is nothing to pay, so the fragment pops itself and
        // returns before binding any view; timer then stays null, which updateTimer checks.
        if (args == null || !args.containsKey(ARG_ORDER_JSON)) {
            requireActivity().getSupportFragmentManager().popBackStack();
            return;
        }
        order = new Gson().fromJson(args.getString(ARG_ORDER_JSON), StoreOrder.class);
        // An order with no Pix code is handled the same way, since the copy button would have
        // nothing to copy.
        if (order == null || TextUtils.isEmpty(order.pixCode)) {
            requireActivity().getSupportFragmentManager().popBackStack();
            return;
        }

        ImageButton back = view.findViewById(R.id.payment_back);
        back.setOnClickListener(v -> requireActivity().onBackPressed());

        statusLabel = view.findViewById(R.id.payment_status_label);
        timer = view.findViewById(R.id.payment_timer);
        priceView = view.findViewById(R.id.payment_price);
        qrImage = view.findViewById(R.id.payment_qr);
        copyButton = view.findViewById(R.id.payment_copy);

        priceView.setText(order.priceDisplay != null ? order.priceDisplay : "");

        // A failed decode leaves the QR view as the layout set it: decodeByteArray returns null
        // for bytes it cannot read, and catching Throwable also covers malformed base64 and errors
        // such as running out of memory.
        if (!TextUtils.isEmpty(order.qrCodePngBase64)) {
            try {
                byte[] png = Base64.decode(order.qrCodePngBase64, Base64.DEFAULT);
                Bitmap bmp = BitmapFactory.decodeByteArray(png, 0, png.length);
                if (bmp != null) qrImage.setImageBitmap(bmp);
            } catch (Throwable ignored) {}
        }

        copyButton.setOnClickListener(v -> {
            ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // getSystemService may return null; then nothing is copied and no toast appears.
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("Pix", order.pixCode));
                Toast.makeText(requireContext(), "Código Pix copiado!", Toast.LENGTH_SHORT).show();
            }
        });

        // Parsing first lets this updateTimer call draw the countdown at once instead of after the
        // first one-second tick.
        parseExpiresAt();
        updateTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A paid or closed order is not polled or counted down again.
        if (finished) return;
        // The first status request waits one full interval; the countdown was already drawn once
        // in onViewCreated.
        polling = true;
        ui.postDelayed(pollTask, POLL_INTERVAL_MS);
        ui.postDelayed(timerTask, 1000L);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag as well as the callbacks stops a response that arrives after the pause
        // from queuing another poll.
        polling = false;
        ui.removeCallbacks(pollTask);
        ui.removeCallbacks(timerTask);
    }

    private void parseExpiresAt() {
        // With no expiry string expiresAtMillis stays 0, and updateTimer then shows an empty
        // timer.
        if (TextUtils.isEmpty(order.expiresAt)) return;
        String[] fmts = {
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        };
        // Formats are tried in order and the first that parses wins; the literal 'Z' patterns are
        // read in UTC through the time zone set below. If none matches, expiresAtMillis keeps its
        // earlier value.
        for (String fmt : fmts) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date d = sdf.parse(order.expiresAt);
                if (d != null) {
                    expiresAtMillis = d.getTime();
                    return;
                }
            } catch (ParseException ignored) {}
        }
    }

    private void updateTimer() {
        if (timer == null) return;
        // 0 means no parsable expiry, so the text is blanked rather than counting down from the
        // epoch.
        if (expiresAtMillis <= 0) {
            timer.setText("");
            return;
        }
        // Recomputed from the wall clock on every tick, so a late tick does not make the countdown
        // drift.
        long remainingMs = expiresAtMillis - System.currentTimeMillis();
        // Reaching expiry stops both loops as well as changing the texts.
        if (remainingMs <= 0) {
            timer.setText("Pedido expirado");
            statusLabel.setText("EXPIRADO");
            polling = false;
            ui.removeCallbacks(pollTask);
            ui.removeCallbacks(timerTask);
            return;
        }
        // Truncating division: 125400 ms left gives 125 s, so mm is 2 and ss is 5, shown as
        // "Expira em 02:05".
        long remainingSeconds = remainingMs / 1000L;
        long mm = remainingSeconds / 60;
        long ss = remainingSeconds % 60;
        timer.setText(String.format(Locale.forLanguageTag("pt-BR"),
                "Expira em %02d:%02d", mm, ss));
    }

    private final Runnable timerTask = new Runnable() {
        @Override public void run() {
            // Once the fragment is detached the loop ends by not rescheduling itself.
            if (!isAdded()) return;
            updateTimer();
            ui.postDelayed(this, 1000L);
        }
    };

    private final Runnable pollTask = new Runnable() {
        @Override public void run() {
            // Checked when the posted run happens, because onPause or a final status may have
            // cleared polling after this task was queued.
            if (!polling || !isAdded() || order == null) return;
            CentralCartStoreClient.get().getOrderStatusAsync(order.orderId, new CentralCartStoreClient.Callback<StoreOrderStatus>() {
                @Override public void onSuccess(StoreOrderStatus result) {
                    // Results are moved onto the main handler before views or the polling flag are
                    // touched.
                    ui.post(() -> {
                        if (!isAdded()) return;
                        applyStatus(result);
                        // applyStatus clears polling for a final status, so this reschedule only
                        // happens while the order is still open.
                        if (polling) ui.postDelayed(pollTask, POLL_INTERVAL_MS);
                    });
                }
                @Override public void onError(CentralCartStoreClient.StoreApiException e) {
                    // Em caso de erro, tenta novamente após o intervalo
                    ui.postDelayed(() -> {
                        // The next poll is queued from the main handler one interval later, and
                        // only while polling is still set; the error itself is not shown.
                        if (polling) ui.postDelayed(pollTask, POLL_INTERVAL_MS);
                    }, 0);
                }
            });
        }
    };

    private void applyStatus(StoreOrderStatus s) {
        // A response without a status leaves the screen as it is; the caller still reschedules the
        // next poll.
        if (s.status == null) return;
        switch (s.status) {
            // Approval marks the order finished so onResume will not restart the loops, then
            // replaces the countdown with an in-game instruction.
            case "APPROVED":
                statusLabel.setText("PAGAMENTO APROVADO");
                statusLabel.setTextColor(0xFF22DD66);
                Toast.makeText(requireContext(), "Pagamento confirmado! Produto entregue no servidor.", Toast.LENGTH_LONG).show();
                finished = true;
                polling = false;
                ui.removeCallbacks(pollTask);
                ui.removeCallbacks(timerTask);
                timer.setText("Conclua dentro do jogo conectando-se ao servidor.");
                break;
            // These statuses also end the order; the label shows the server's display text in
            // upper case, or the raw status code when there is none.
            case "REFUSED":
            case "CANCELED":
            case "EXPIRED":
            case "REFUNDED":
                statusLabel.setText(s.statusDisplay != null ? s.statusDisplay.toUpperCase() : s.status);
                finished = true;
                polling = false;
                ui.removeCallbacks(pollTask);
                ui.removeCallbacks(timerTask);
                break;
            // Any other status only refreshes the label, and only when a display text is given;
            // polling goes on.
            default:
                if (s.statusDisplay != null) statusLabel.setText(s.statusDisplay.toUpperCase());
                break;
        }
    }
}
