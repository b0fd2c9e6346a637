/*
 * Shows one store product passed in as JSON: name, image, price, an HTML description and, for
 * products whose type is MULTIPLE, a quantity selector limited to 1 through 50. The description
 * goes through preprocessHtml, which wraps each img tag in a figure with an optional caption taken
 * from its alt text, and then through buildStyledHtml, which builds a themed page around it for
 * the WebView. Each quantity change updates the count text and calls updatePriceDisplay, which
 * shows the backend's price text for one unit and a computed pt-BR total otherwise. Buying hands
 * the product JSON and the quantity to CheckoutFragment through StoreNavigation.swap.
 */
package net.telvira.pojavlaunch.warriors.store;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fenvetia.redewarriors.R;
import net.telvira.pojavlaunch.warriors.store.model.StoreProduct;

/**
 * Tela de detalhe do produto da store. Mostra descrição completa, preço,
 * seletor de quantidade (somente para produtos do tipo MULTIPLE) e o botão
 * "Comprar". Quando MULTIPLE, o preço exibido é dinâmico -> recalculado a cada
 * mudança da quantidade (price * qty).
 *
 * Quando o user clica comprar, navega para CheckoutFragment passando
 * o produto (JSON) + quantity via args.
 */
public class ProductDetailFragment extends Fragment {
    public static final String TAG = "ProductDetailFragment";
    /**
     * Callers put the product as Gson JSON of StoreProduct under this key; the buy button reuses
     * the same key when passing the product on.
     */
    public static final String ARG_PRODUCT_JSON = "product_json";

    private StoreProduct product;
    /**
     * Starts at 1 and stays within 1 to 50 through the minus and plus buttons; for products that
     * are not MULTIPLE the selector is hidden, so it stays 1.
     */
    private int quantity = 1;

    private TextView qtyText;
    private TextView priceView;
    private WebView descriptionWeb;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        // Without the product argument there is nothing to show, so the fragment pops itself
        // before binding any view.
        if (args == null || !args.containsKey(ARG_PRODUCT_JSON)) {
            requireActivity().getSupportFragmentManager().popBackStack();
            return;
        }
        product = new Gson().fromJson(args.getString(ARG_PRODUCT_JSON), StoreProduct.class);

        ImageButton back = view.findViewById(R.id.detail_back);
        back.setOnClickListener(v -> requireActivity().onBackPressed());

        TextView title = view.findViewById(R.id.detail_title);
        TextView name = view.findViewById(R.id.detail_name);
        priceView = view.findViewById(R.id.detail_price);
        descriptionWeb = view.findViewById(R.id.detail_description_web);
        ImageView image = view.findViewById(R.id.detail_image);

        // Title and name show the same product name; a null name becomes empty text.
        title.setText(product.name != null ? product.name : "");
        name.setText(product.name != null ? product.name : "");

        // Called while quantity is still 1, so the first price shown is the backend's own text.
        updatePriceDisplay();

        // Glide loads the image asynchronously, and fitCenter scales it to fit inside the view
        // while keeping its aspect ratio; without an image the view keeps its layout content.
        if (product.image != null) {
            Glide.with(image.getContext()).load(product.image).fitCenter().into(image);
        }

        // Configura o WebView pra renderizar a descrição do backend em HTML
        // (títulos, listas, imagens com legenda, links, blockquote, etc.).
        if (descriptionWeb != null) {
            // Transparent so that, with the page's transparent --bg, the fragment's own background
            // shows behind the text.
            descriptionWeb.setBackgroundColor(Color.TRANSPARENT);
            descriptionWeb.setVerticalScrollBarEnabled(false);
            descriptionWeb.setHorizontalScrollBarEnabled(false);
            WebSettings ws = descriptionWeb.getSettings();
            // Scripts in the description do not run; the page styling uses only CSS.
            ws.setJavaScriptEnabled(false);
            ws.setLoadsImagesAutomatically(true);
            // Network loads stay allowed so that remote img sources in the description are
            // fetched.
            ws.setBlockNetworkImage(false);
            ws.setBlockNetworkLoads(false);
            ws.setDefaultTextEncodingName("UTF-8");
            ws.setSupportZoom(false);
            ws.setBuiltInZoomControls(false);
            ws.setDisplayZoomControls(false);
            ws.setAllowContentAccess(true);
            ws.setAllowFileAccess(true);
            // Lets the https page load some plain http content, such as images, the way a modern
            // browser would.
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            ws.setCacheMode(WebSettings.LOAD_DEFAULT);
            // A null description becomes an empty string, which preprocessHtml returns as is, so
            // the page body is empty.
            String descHtml = preprocessHtml(product.description != null ? product.description : "");
            String html = buildStyledHtml(descHtml);
            // base URL https:// para as imagens da descrição serem carregadas via HTTP(S)
            descriptionWeb.loadDataWithBaseURL("https://store.local/", html, "text/html", "UTF-8", null);
        }

        qtyText = view.findViewById(R.id.detail_qty_text);
        ImageButton minus = view.findViewById(R.id.detail_qty_minus);
        ImageButton plus = view.findViewById(R.id.detail_qty_plus);
        View qtyRow = view.findViewById(R.id.detail_quantity_row);

        // Matched case-insensitively; a null or any other type hides the whole quantity row.
        boolean multiple = product.type != null && "MULTIPLE".equalsIgnoreCase(product.type);
        qtyRow.setVisibility(multiple ? View.VISIBLE : View.GONE);

        minus.setOnClickListener(v -> {
            // The lower bound keeps the count at 1 or more; the count text and the price are
            // refreshed together.
            if (quantity > 1) {
                quantity--;
                qtyText.setText(String.valueOf(quantity));
                updatePriceDisplay();
            }
        });
        plus.setOnClickListener(v -> {
            // 50 is the upper bound; clicks beyond it are ignored.
            if (quantity < 50) {
                quantity++;
                qtyText.setText(String.valueOf(quantity));
                updatePriceDisplay();
            }
        });

        Button buy = view.findViewById(R.id.detail_buy_button);
        buy.setOnClickListener(v -> {
            Bundle b = new Bundle();
            // The product is serialized again instead of forwarding the argument string, and the
            // count travels as an int under the "quantity" key.
            b.putString(ARG_PRODUCT_JSON, new Gson().toJson(product));
            b.putInt("quantity", quantity);
            StoreNavigation.swap(requireActivity(), CheckoutFragment.class, CheckoutFragment.TAG, b);
        });
    }

    /**
     * Atualiza o preço exibido baseado na quantidade atual.
     * Com quantidade 1, mostra o priceDisplay original do backend.
     * Acima disso, calcula price * qty e formata direto em pt-BR.
     */
    private void updatePriceDisplay() {
        // Returns quietly if called before the product or the price view is set.
        if (product == null || priceView == null) return;
        // For one unit the backend's priceDisplay is shown unchanged; if it is missing, the raw
        // price is appended to "R$ " without formatting.
        if (quantity == 1) {
            // mantém o priceDisplay do backend
            priceView.setText(product.priceDisplay != null ? product.priceDisplay : "R$ " + product.price);
        } else {
            // Example: a price of 9.9 with quantity 3 gives about 29.7, which "%.2f" rounds to two
            // decimals and shows as "R$ 29,70".
            double total = product.price * quantity;
            String formatted = String.format(Locale.forLanguageTag("pt-BR"), "R$ %.2f", total).replace(".", ",");
            priceView.setText(formatted);
        }
    }

    // Padrão pra detectar `<img ...>` (atributos + tag), incluindo `alt="..."`.
    private static final Pattern IMG_TAG = Pattern.compile(
            "<img\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    /**
     * Two alternatives: group 1 holds a double-quoted alt value and group 2 a single-quoted one,
     * so on a match exactly one of them is non-null; unquoted alt values are not matched.
     */
    private static final Pattern ATTR_ALT = Pattern.compile(
            "\\balt\\s*=\\s*\"([^\"]*)\"|\\balt\\s*=\\s*'([^']*)'", Pattern.CASE_INSENSITIVE);

    // Qualquer bloco `<p>` que, após trim, seja UM único `<figure>...</figure>` será
    // desembrulhado.
    private static final Pattern P_WRAP_IMG = Pattern.compile(
            "<p>\\s*(<figure[\\s\\S]*?</figure>)\\s*</p>", Pattern.CASE_INSENSITIVE);

    /**
     * Pré-processa o HTML antes de inserir no WebView:
     *   - Cada `<img ...>` -> `<figure class="img-block">
     *     [<figcaption>alt</figcaption>]<img/></figure>`
     *     (`<figcaption>` só é gerado se o alt existir).
     *   - Remove `<p>` que envolvem apenas figures.
     */
    private static String preprocessHtml(String html) {
        if (html == null || html.isEmpty()) return "";
        // appendReplacement and appendTail copy the text between and after the matches, so
        // everything except the img tags passes through unchanged.
        Matcher m = IMG_TAG.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String attrs = m.group(1);
            String alt = "";
            // Only the first alt attribute in the tag counts.
            Matcher altM = ATTR_ALT.matcher(attrs);
            if (altM.find()) {
                alt = altM.group(1) != null ? altM.group(1) : altM.group(2);
            }
            // The tag is rebuilt from its captured attributes, so a self-closing slash among them
            // is kept.
            String imgTag = "<img" + attrs + ">";
            String replacement;
            // An empty or missing alt produces a figure without a caption. Example: <img
            // src="a.png" alt="Mapa"> becomes <figure
            // class="img-block"><figcaption>Mapa</figcaption><img src="a.png"
            // alt="Mapa"></figure>.
            if (!TextUtils.isEmpty(alt)) {
                replacement = "<figure class=\"img-block\"><figcaption>"
                        + escapeHtml(alt) + "</figcaption>" + imgTag + "</figure>";
            } else {
                replacement = "<figure class=\"img-block\">" + imgTag + "</figure>";
            }
            // quoteReplacement is needed because attribute text may contain a dollar sign or a
            // backslash, which appendReplacement would otherwise read as group references or
            // escapes.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        // Unwraps <p><figure ...>...</figure></p> to the figure alone. A figure inside a paragraph
        // would make an HTML parser close the p early and turn the trailing </p> into an extra
        // empty paragraph with its margins.
        return P_WRAP_IMG.matcher(sb.toString()).replaceAll("$1");
    }

    private static String escapeHtml(String s) {
        // A null input returns an empty string; the result is only used as caption text.
        if (s == null) return "";
        // The alt value is read from HTML, so its entities are already encoded and "&" is left as
        // it is. Single quotes are left as they are.
        return s.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Envolve a descrição em uma página HTML completa com tema escuro + tipografia
     * Rajdhani + cores da marca + estilos pra figure/figcaption com borda laranja.
     */
    private static String buildStyledHtml(String body) {
        if (body == null) body = "";
        // The body is inserted unchanged into a fixed page whose colors live in CSS variables
        // under :root. List markers are replaced by a check mark drawn by li::before, and ordered
        // lists swap it for a counter number. Images scale down to the page width, figures of
        // class img-block clip their image to the rounded border, and the viewport meta tag turns
        // off user zooming, matching the disabled WebView zoom.
        return "<!DOCTYPE html><html lang=\"pt-BR\"><head>"
                + "<meta charset=\"UTF-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\">"
                + "<style>"
                + ":root{"
                + "  --bg: transparent;"
                + "  --card: #2A0C04;"
                + "  --card-border: rgba(255,122,26,0.28);"
                + "  --accent: #FF7A1A;"
                + "  --accent-soft: rgba(255,122,26,0.14);"
                + "  --text: #F2EDE7;"
                + "  --muted: #B8AFA6;"
                + "  --dim: #7C736A;"
                + "}"
                + "*{box-sizing:border-box;-webkit-tap-highlight-color:transparent;}"
                + "html,body{margin:0;padding:0;background:var(--bg);color:var(--text);}"
                + "body{"
                + "  font-family: 'Rajdhani', 'Roboto', sans-serif;"
                + "  font-size:15px; line-height:1.55;"
                + "  word-wrap:break-word; overflow-wrap:break-word;"
                + "}"
                // ---- Headings ----
                + "h1,h2,h3,h4,h5,h6{"
                + "  font-weight:700; letter-spacing:0.02em;"
                + "  margin:18px 0 8px 0; padding:8px 12px;"
                + "  color:var(--accent);"
                + "  background:var(--accent-soft);"
                + "  border-left:3px solid var(--accent);"
                + "  border-radius:0 6px 6px 0;"
                + "  font-size:16px;"
                + "}"
                + "h1{font-size:19px;} h2{font-size:18px;} h3{font-size:16px;} h4{font-size:15px;}"
                // ---- Paragrafos e inline ----
                + "p{margin:8px 0; color:var(--text);}"
                + "strong,b{color:#FFFFFF; font-weight:700;}"
                + "em,i{color:var(--muted); font-style:italic;}"
                + "a{color:var(--accent); text-decoration:none; border-bottom:1px dashed var(--accent);}"
                // ---- Listas (bullet customizado de check + números) ----
                + "ul,ol{margin:8px 0 14px 0; padding-left:0; list-style:none;}"
                + "li{"
                + "  margin:6px 0; padding:6px 10px 6px 28px;"
                + "  position:relative;"
                + "  background:rgba(255,255,255,0.025);"
                + "  border-radius:4px;"
                + "}"
                + "li::before{"
                + "  content:'\\2713';"
                + "  position:absolute; left:8px; top:6px;"
                + "  color:var(--accent); font-weight:bold;"
                + "}"
                + "ol{counter-reset:item;}"
                + "ol > li{counter-increment:item;}"
                + "ol > li::before{"
                + "  content:counter(item) '.';"
                + "  color:var(--accent);"
                + "  font-weight:700;"
                + "  width:20px;"
                + "}"
                // ---- Blockquote ----
                + "blockquote{"
                + "  margin:10px 0; padding:10px 14px;"
                + "  background:var(--card);"
                + "  border-left:3px solid var(--accent);"
                + "  border-radius:0 6px 6px 0;"
                + "  color:var(--muted);"
                + "}"
                // ---- Code ----
                + "code,pre{"
                + "  background:#1a0a04; color:#FFB880;"
                + "  font-family:monospace; font-size:13px;"
                + "  padding:2px 6px; border-radius:3px;"
                + "}"
                + "pre{padding:10px; overflow-x:auto;}"
                // ---- Imagens (envolvidas em <figure> pelo preprocessHtml) ----
                + "img{max-width:100%; height:auto; border-radius:6px; display:block; margin:0;}"
                // ---- Figure + figcaption ----
                + "figure{margin:14px 0; padding:0;}"
                + "figure.img-block{"
                + "  background:rgba(0,0,0,0.30);"
                + "  border:1px solid var(--card-border);"
                + "  border-radius:8px;"
                + "  padding:0;"
                + "  overflow:hidden;"
                + "}"
                + "figcaption{"
                + "  display:block;"
                + "  font-family:'Rajdhani', 'Roboto', sans-serif;"
                + "  font-weight:700;"
                + "  font-size:13px;"
                + "  letter-spacing:0.10em;"
                + "  text-transform:uppercase;"
                + "  color:#FFFFFF;"
                + "  background:linear-gradient(90deg, var(--accent) 0%, rgba(255,122,26,0.7) 100%);"
                + "  padding:8px 12px;"
                + "  margin:0;"
                + "}"
                + "figure.img-block img{border-radius:0; display:block; width:100%;}"
                // ---- Hr + tabela básica ----
                + "hr{border:none; height:1px; background:var(--card-border); margin:14px 0;}"
                + "table{width:100%; border-collapse:collapse; margin:10px 0;}"
                + "td,th{padding:8px 10px; border-bottom:1px solid var(--card-border); text-align:left;}"
                + "th{color:var(--accent); font-weight:700;}"
                + "</style></head><body>"
                + body
                + "</body></html>";
    }
}
