package net.telvira.pojavlaunch.warriors.store;

import android.content.Context;
import android.text.TextUtils;

import net.telvira.pojavlaunch.warriors.PrefsUtil;

/**
 * Helper central pra Store consultar a sessão salva sem duplicar lógica.
 *
 * Lê os campos name/password do PrefsUtil. A Store herda essa sessão;
 * não tem login próprio.
 *
 * Tolerância a erro: qualquer Throwable no PrefsUtil ou null de ctx devolve
 * false/ string vazia. Nunca lança.
 */
public final class StoreAuth {
    private StoreAuth() {
        // util estático
    }

    /**
     * Retorna true se a sessão está válida (nick não-vazio + senha com pelo menos 5 chars).
     * Tolera null e Throwables: devolve false.
     */
    public static boolean isLoggedIn(Context ctx) {
        if (ctx == null) return false;
        try {
            String name = PrefsUtil.get(ctx, "name");
            String password = PrefsUtil.get(ctx, "password");
            // TextUtils.isEmpty only rejects null and "", so a blank nick made of spaces still
            // counts. The password must be non-null with at least 5 chars.
            return !TextUtils.isEmpty(name)
                    && password != null
                    && password.length() >= 5;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Nick do jogador logado. Devolve string vazia se ausente ou em qualquer erro.
     */
    public static String getLoggedNick(Context ctx) {
        if (ctx == null) return "";
        try {
            String n = PrefsUtil.get(ctx, "name");
            // A null preference value is returned as "".
            return n == null ? "" : n;
        } catch (Throwable t) {
            return "";
        }
    }
}
