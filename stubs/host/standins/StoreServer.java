package standins;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for the store API and its Pix billing, which are not rebuilt: a small catalog, products
 * in pages, and orders that stay pending until they expire. Nothing here marks an order paid.
 * Every request must carry the store token.
 */
public class StoreServer extends StubServer {
    public static final int PAGE_SIZE = 3;
    /** id, name, position. */
    private static final Object[][] CATEGORIES = {{2L, "Kits", 2}, {1L, "VIPs", 1}, {3L, "Cash", 3}};
    /** id, name, type, price, category. */
    private static final Object[][] PRODUCTS = {
            {10L, "VIP Guerreiro", "SINGLE", 19.9, 1L}, {11L, "VIP Lendário", "SINGLE", 49.9, 1L},
            {20L, "Kit Iniciante", "MULTIPLE", 12.5, 2L}, {21L, "Kit Construtor", "MULTIPLE", 9.0, 2L},
            {30L, "1000 Cash", "MULTIPLE", 5.0, 3L}, {31L, "5000 Cash", "MULTIPLE", 20.0, 3L},
            {32L, "Caixa Misteriosa", "MULTIPLE", 3.5, 3L}};

    public static class Order {
        public final String id;
        public final long productId;
        public final int quantity;
        public final String nick;
        public final long expiresAt;
        public volatile String status = "PENDING";

        Order(String id, long productId, int quantity, String nick, long expiresAt) {
            this.id = id;
            this.productId = productId;
            this.quantity = quantity;
            this.nick = nick;
            this.expiresAt = expiresAt;
        }
    }

    public final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final AtomicInteger nextOrder = new AtomicInteger(1000);
    private final String token;
    private final long orderLifetimeMs;

    public StoreServer(String token, long orderLifetimeMs) throws IOException {
        this.token = token;
        this.orderLifetimeMs = orderLifetimeMs;
        route("/categories", exchange -> {
            if (!authorized(exchange)) return;
            JsonArray data = new JsonArray();
            for (Object[] c : CATEGORIES) {
                JsonObject category = new JsonObject();
                category.addProperty("id", (Long) c[0]);
                category.addProperty("name", (String) c[1]);
                category.addProperty("position", (Integer) c[2]);
                data.add(category);
            }
            JsonObject body = new JsonObject();
            body.add("data", data);
            reply(exchange, 200, body);
        });
        route("/products", this::products);
        route("/orders", this::orders);
        route("/images/", exchange -> reply(exchange, 200, "image/png", png(solid(0xFFFF7A1A))));
    }

    private void products(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) return;
        int page = 1;
        Long category = null;
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query != null ? query.split("&") : new String[0]) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals("page")) page = Integer.parseInt(kv[1]);
            if (kv[0].equals("category")) category = Long.parseLong(kv[1]);
        }
        JsonArray matching = new JsonArray();
        for (Object[] p : PRODUCTS) {
            if (category == null || category.equals(p[4])) matching.add(product(p));
        }
        int lastPage = Math.max(1, (matching.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(matching.size(), page * PAGE_SIZE); i++) {
            data.add(matching.get(i));
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("current_page", page);
        meta.addProperty("last_page", lastPage);
        JsonObject body = new JsonObject();
        body.add("data", data);
        body.add("meta", meta);
        reply(exchange, 200, body);
    }

    private JsonObject product(Object[] p) {
        JsonObject product = new JsonObject();
        product.addProperty("id", (Long) p[0]);
        product.addProperty("name", (String) p[1]);
        product.addProperty("type", (String) p[2]);
        product.addProperty("price", (Double) p[3]);
        product.addProperty("priceDisplay", price((Double) p[3]));
        product.addProperty("categoryId", (Long) p[4]);
        product.addProperty("image", baseUrl() + "images/" + p[0] + ".png");
        product.addProperty("description", "<h2>" + p[1] + "</h2><p>Entregue no servidor assim que o Pix for pago.</p>"
                + "<ul><li>Ativação automática</li><li>Suporte no Discord</li></ul>");
        return product;
    }

    private void orders(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) return;
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/orders") && exchange.getRequestMethod().equals("POST")) {
            createOrder(exchange);
            return;
        }
        String[] parts = path.split("/");
        Order order = parts.length == 4 && parts[3].equals("status") ? orders.get(parts[2]) : null;
        if (order == null) {
            reply(exchange, 404, error("Pedido não encontrado"));
            return;
        }
        if (order.status.equals("PENDING") && System.currentTimeMillis() > order.expiresAt) order.status = "EXPIRED";
        JsonObject body = new JsonObject();
        body.addProperty("status", order.status);
        body.addProperty("statusDisplay", order.status.equals("PENDING") ? "Aguardando pagamento"
                : order.status.equals("EXPIRED") ? "Expirado" : order.status);
        reply(exchange, 200, body);
    }

    private void createOrder(HttpExchange exchange) throws IOException {
        JsonObject request = jsonBody(exchange);
        long productId = request.get("productId").getAsLong();
        int quantity = request.get("quantity").getAsInt();
        String nick = field(request, "nick");
        Object[] product = null;
        for (Object[] p : PRODUCTS) if (p[0].equals(productId)) product = p;
        if (product == null) {
            reply(exchange, 404, error("Produto não encontrado"));
            return;
        }
        if (quantity < 1 || quantity > 50 || nick == null || nick.isEmpty()) {
            reply(exchange, 400, error("Quantidade ou nick inválido"));
            return;
        }
        Order order = new Order(String.valueOf(nextOrder.getAndIncrement()), productId, quantity, nick,
                System.currentTimeMillis() + orderLifetimeMs);
        orders.put(order.id, order);
        double total = (Double) product[3] * quantity;
        String pixCode = "PIX|WARRIORS|pedido=" + order.id + "|valor=" + String.format(Locale.US, "%.2f", total) + "|nick=" + nick;
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject body = new JsonObject();
        body.addProperty("orderId", order.id);
        body.addProperty("pixCode", pixCode);
        body.addProperty("qrCodePngBase64", Base64.getEncoder().encodeToString(png(qr(pixCode))));
        body.addProperty("priceDisplay", price(total));
        body.addProperty("expiresAt", iso.format(new Date(order.expiresAt)));
        System.out.println("[store] order " + order.id + ": " + quantity + "x " + product[1] + " for " + nick);
        reply(exchange, 201, body);
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        if (("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) return true;
        reply(exchange, 401, error("Token da loja inválido"));
        return false;
    }

    private static String price(double value) {
        return String.format(Locale.forLanguageTag("pt-BR"), "R$ %.2f", value);
    }

    private static BufferedImage qr(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
            return image;
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static BufferedImage solid(int argb) {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 32; x++) for (int y = 0; y < 32; y++) image.setRGB(x, y, argb);
        return image;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
