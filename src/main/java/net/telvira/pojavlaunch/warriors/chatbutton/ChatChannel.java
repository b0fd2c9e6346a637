package net.telvira.pojavlaunch.warriors.chatbutton;

/**
 * Canal de chat alvo do envio. GLOBAL prefixa "/g " e LOCAL nao prefixa nada.
 */
public enum ChatChannel {
    /**
     * The trailing space separates the command from the message text.
     */
    GLOBAL("/g "),
    LOCAL("");

    /** Prefixo literal antes da mensagem. */
    public final String prefix;

    ChatChannel(String prefix) {
        this.prefix = prefix;
    }
}
