package standins;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the launcher's auth API (StaticValues.LINK_API): registers, logs in and recovers
 * passwords of accounts that it keeps in memory. No mail is sent: the recovery code is printed.
 */
public class AuthServer extends StubServer {
    private static final long CODE_LIFETIME_MS = 15 * 60 * 1000;
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static class Account {
        String name;
        String email;
        String password;
        String code;
        long codeExpiresAt;
    }

    /** By lower-case name. */
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public AuthServer() throws IOException {
        route("/", exchange -> {
            if (!exchange.getRequestURI().getPath().equals("/")) reply(exchange, 404, error("Não encontrado"));
            else reply(exchange, 200, message("success", "Auth API online"));
        });
        route("/register", this::register);
        route("/login", this::login);
        route("/recover/request", this::recoverRequest);
        route("/recover/confirm", this::recoverConfirm);
    }

    private void register(HttpExchange exchange) throws IOException {
        JsonObject body = jsonBody(exchange);
        String name = field(body, "name"), email = field(body, "email"), password = field(body, "password");
        if (name == null || email == null || password == null) {
            reply(exchange, 400, error("Preencha nome, email e senha"));
        } else if (!password.equals(field(body, "confirmPassword"))) {
            reply(exchange, 400, error("Senha e confirmação não batem"));
        } else if (accounts.containsKey(name.toLowerCase())) {
            reply(exchange, 409, error("Nome já está em uso"));
        } else if (byEmail(email) != null) {
            reply(exchange, 409, error("Email já está em uso"));
        } else {
            Account account = new Account();
            account.name = name;
            account.email = email.toLowerCase();
            account.password = password;
            accounts.put(name.toLowerCase(), account);
            System.out.println("[auth] registered " + name);
            reply(exchange, 201, session(account));
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        JsonObject body = jsonBody(exchange);
        String name = field(body, "name");
        Account account = name != null ? accounts.get(name.toLowerCase()) : byEmail(field(body, "email"));
        if (account == null || !account.password.equals(field(body, "password"))) {
            reply(exchange, 401, error("Usuário ou senha incorretos"));
        } else {
            reply(exchange, 200, session(account));
        }
    }

    private void recoverRequest(HttpExchange exchange) throws IOException {
        Account account = byEmail(field(jsonBody(exchange), "email"));
        if (account == null) {
            reply(exchange, 404, error("Email não encontrado"));
            return;
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0 && i % 2 == 0) code.append('-');
            code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        account.code = code.toString();
        account.codeExpiresAt = System.currentTimeMillis() + CODE_LIFETIME_MS;
        System.out.println("[auth] recovery code for " + account.email + ": " + account.code);
        reply(exchange, 200, message("success", "Código enviado para o email"));
    }

    private void recoverConfirm(HttpExchange exchange) throws IOException {
        JsonObject body = jsonBody(exchange);
        Account account = byEmail(field(body, "email"));
        String code = field(body, "code"), newPassword = field(body, "newPassword");
        if (account == null || account.code == null || !account.code.equalsIgnoreCase(code)
                || System.currentTimeMillis() > account.codeExpiresAt) {
            reply(exchange, 400, error("Código inválido ou expirado"));
        } else if (newPassword == null || newPassword.isEmpty()) {
            reply(exchange, 400, error("Nova senha obrigatória"));
        } else {
            account.password = newPassword;
            account.code = null;
            reply(exchange, 200, message("success", "Senha alterada"));
        }
    }

    private Account byEmail(String email) {
        if (email == null) return null;
        for (Account account : accounts.values()) {
            if (account.email.equalsIgnoreCase(email)) return account;
        }
        return null;
    }

    private static JsonObject session(Account account) {
        JsonObject json = message("success", "OK");
        json.addProperty("token", UUID.randomUUID().toString());
        json.addProperty("name", account.name);
        json.addProperty("email", account.email);
        return json;
    }
}
