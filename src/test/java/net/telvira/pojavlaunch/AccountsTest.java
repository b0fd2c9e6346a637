/*
 * Drives the launcher's account screens through AppHost steps, covering register, login, password
 * recovery and automatic login. Steps name a view id to tap, "id=text" to type, or "back". Each
 * test checks the toast, the fragment in the container, the menu labels, the stored token and the
 * account JSON for the nick. It also uses a direct AuthApiClient on StaticValues.LINK_API to check
 * whether the server accepts the credentials. Later tests check that replies arriving after their
 * screen is gone leave the app where it is, and pin down the static validation and
 * message-cleaning helpers.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.fenvetia.redewarriors.R;
import net.telvira.pojavlaunch.fragments.LocalLoginFragment;
import net.telvira.pojavlaunch.fragments.LocalRecovery2Fragment;
import net.telvira.pojavlaunch.fragments.LocalRecoveryFragment;
import net.telvira.pojavlaunch.fragments.LocalRegisterFragment;
import net.telvira.pojavlaunch.fragments.MainMenuFragment;
import net.telvira.pojavlaunch.warriors.PrefsUtil;
import net.telvira.pojavlaunch.warriors.StaticValues;
import net.telvira.pojavlaunch.warriors.TokenFileUtils;
import net.telvira.pojavlaunch.warriors.login.AuthApiClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standins.AppHost;

public class AccountsTest extends AppTestCase {
    /**
     * A fresh client on the same API the app uses, so a test can read server state without going
     * through the screens.
     */
    private static AuthApiClient api() {
        return new AuthApiClient(StaticValues.LINK_API);
    }

    /**
     * The fragment currently shown in the top activity's container. The tests compare its class to
     * tell which screen is open.
     */
    private Object screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.container_fragment);
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    /**
     * Reads the account file that the launcher writes for that nick under Tools.DIR_ACCOUNT_NEW. A
     * missing file throws and fails the test.
     */
    private static JsonObject account(String nick) throws IOException {
        try (FileReader reader = new FileReader(new File(Tools.DIR_ACCOUNT_NEW, nick + ".json"))) {
            return new Gson().fromJson(reader, JsonObject.class);
        }
    }

    /**
     * Starts a fresh app and opens the login screen from the profile button, asserting that it got
     * there.
     */
    private void openLogin() {
        host = AppHost.launch();
        host.step("edit_profile_button");
        assertTrue(screen() instanceof LocalLoginFragment);
    }

    @Test
    public void registerLogsInWithTheGameAccountOfTheNick() throws IOException {
        openLogin();
        host.step("login_button_register");
        host.step("register_edit_name=Registrado");
        host.step("register_edit_email=registrado@example.com");
        host.step("register_edit_password=segredo1");
        host.step("register_edit_password_confirm=segredo1");
        host.step("register_button_register");

        assertEquals("Registro feito com sucesso!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof MainMenuFragment);
        assertEquals("LOGADO", text("warriors_login_top_text"));
        assertEquals("REGISTRADO", text("warriors_login_bottom_text"));
        // 36 is the length of a UUID written in its canonical 8-4-4-4-12 form.
        assertEquals(36, TokenFileUtils.readToken().length());
        // The stored account uses the offline UUID derived from the nick, not one issued by the
        // server.
        assertEquals(AuthApiClient.nameToOfflineUUID("Registrado"), account("Registrado").get("uuid").getAsString());
        // The server now accepts the new nick and password, so registration really reached it.
        assertTrue(api().loginSync("Registrado", null, "segredo1").success);
    }

    @Test
    public void registerRefusesANickThatHasAnAccountHere() throws IOException {
        openLogin();
        // An empty file for the nick is enough to make the nick count as taken. Asserting true
        // ensures no earlier file was already there.
        assertTrue(new File(Tools.DIR_ACCOUNT_NEW, "Ocupado.json").createNewFile());
        host.step("login_button_register");
        host.step("register_edit_name=Ocupado");
        host.step("register_edit_email=ocupado@example.com");
        host.step("register_edit_password=segredo1");
        host.step("register_edit_password_confirm=segredo1");
        host.step("register_button_register");

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nome:"));
        assertTrue(screen() instanceof LocalRegisterFragment);
        // The refusal happened before any request, so the server has no such account.
        assertFalse(api().loginSync("Ocupado", null, "segredo1").success);
    }

    @Test
    public void loginWithTheNickOpensTheMenuAndAWrongPasswordShowsTheServer() throws IOException {
        // 201 means the account was created. Registering through the API leaves only the login
        // screen under test.
        assertEquals(201, api().registerSync("Entrante", "entrante@example.com", "segredo1", "segredo1").httpCode);
        openLogin();
        host.step("login_edit_name=Entrante");
        host.step("login_edit_password=errada99");
        host.step("login_button_login");
        // The server's refusal text is shown after "Falha: ", and the screen stays on login.
        assertEquals("Falha: Usuário ou senha incorretos", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof LocalLoginFragment);

        // Cleared so the log check below sees only what the successful login wrote.
        ShadowLog.clear();
        host.step("login_edit_password=segredo1");
        host.step("login_button_login");
        assertTrue(screen() instanceof MainMenuFragment);
        assertEquals("ENTRANTE", text("warriors_login_bottom_text"));
        // The email is stored from the login reply, even though only the nick was typed.
        assertEquals("entrante@example.com", PrefsUtil.get(app(), "email"));
        assertEquals(AuthApiClient.nameToOfflineUUID("Entrante"), account("Entrante").get("uuid").getAsString());
        // The login is reported twice: once in the Firebase log and once as an analytics event
        // carrying the nick.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("login_success")));
        assertTrue(AnalyticsTest.awaitEvent("login_success").get("extras").toString().contains("Entrante"));
    }

    /** The recovery screen, for the account of that nick whose email is <nick>@example.com. */
    private void openRecoveryOf(String nick) throws IOException {
        api().registerSync(nick, nick.toLowerCase() + "@example.com", "segredo1", "segredo1");
        openLogin();
        host.step("login_button_recovery");
    }

    @Test
    public void recoveryRequestValidatesTheEmailThenOpensTheCodeScreen() throws IOException {
        openRecoveryOf("Esquecido");
        // The missing ".com" fails the local email check, so no request is made and no code
        // appears.
        String output = output("recovery_edit_email=esquecido@example", "recovery_button_register");
        assertEquals("Email em formato inválido", ShadowToast.getTextOfLatestToast());
        assertFalse(output.contains("recovery code"));

        output = output("recovery_edit_email=esquecido@example.com", "recovery_button_register");
        // The server writes the code to the output, and the next test reads it from there.
        assertTrue(output.contains("[auth] recovery code for esquecido@example.com: "));
        assertTrue(screen() instanceof LocalRecovery2Fragment);
    }

    @Test
    public void recoveryConfirmChangesThePassword() throws IOException {
        openRecoveryOf("Recuperado");
        String output = output("recovery_edit_email=recuperado@example.com", "recovery_button_register");
        // \S+ takes the code up to the next whitespace.
        Matcher code = Pattern.compile("recovery code for recuperado@example.com: (\\S+)").matcher(output);
        assertTrue(code.find());

        // Dashes are replaced with spaces and the code is lowercased, to show the code screen
        // accepts that form. formatCode turns "ab 12-cd" back into "ab-12-cd".
        host.step("recovery2_edit_code=" + code.group(1).replace("-", " ").toLowerCase());
        host.step("recovery2_edit_password=novaSenha2");
        host.step("recovery2_button_register");
        assertEquals("Senha alterada!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof LocalLoginFragment);
        assertFalse(api().loginSync("Recuperado", null, "segredo1").success);
        // The new password works with a login by email alone, with a null nick.
        assertTrue(api().loginSync(null, "recuperado@example.com", "novaSenha2").success);
    }

    /** Taps the button, then goes back before the app takes the server's reply in. */
    private void tapThenLeave(String button) {
        host.find(button).performClick();
        // 1.5 s gives the server's reply time to arrive off the main thread. "back" then leaves
        // the screen before that reply's UI work runs.
        AnalyticsTest.sleep(1500);
        host.step("back");
    }

    @Test
    public void repliesThatComeAfterTheScreenIsGoneAreDropped() throws IOException {
        PrefsUtil.set(app(), "name", "Apressado");
        PrefsUtil.set(app(), "password", "errada99");
        // Saved credentials with a wrong password and a last-use time one minute ago make the
        // launcher try an automatic login on start.
        PrefsUtil.set(app(), "last", String.valueOf(System.currentTimeMillis() - 60_000));
        // the app is closed before the main thread gets to the auto login's reply
        ActivityController<LauncherActivity> closed = Robolectric.buildActivity(LauncherActivity.class).create().start();
        AnalyticsTest.sleep(1500);
        // The activity is destroyed after its request went out. Idling then runs the queued
        // main-thread work, which must not crash or move any screen.
        closed.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        openRecoveryOf("Apressado");
        host.step("recovery_edit_email=apressado@example.com");
        Matcher code = Pattern.compile("recovery code for apressado@example.com: (\\S+)").matcher(output("recovery_button_register"));
        assertTrue(code.find());
        // This time the code is used exactly as it was printed.
        host.step("recovery2_edit_code=" + code.group(1));
        host.step("recovery2_edit_password=novaSenha2");
        tapThenLeave("recovery2_button_register");
        // Back leaves the code screen for the request screen, and the late reply does not move it
        // to login. The password change still took effect on the server.
        assertTrue(screen() instanceof LocalRecoveryFragment);
        assertTrue(api().loginSync("Apressado", null, "novaSenha2").success);

        host.step("recovery_edit_email=apressado@example.com");
        tapThenLeave("recovery_button_register");
        // The late recovery reply does not open the code screen. Back lands on login.
        assertTrue(screen() instanceof LocalLoginFragment);

        host.step("login_button_register");
        host.step("register_edit_name=Ligeiro");
        host.step("register_edit_email=ligeiro@example.com");
        host.step("register_edit_password=segredo1");
        host.step("register_edit_password_confirm=segredo1");
        tapThenLeave("register_button_register");
        // The late register reply does not open the menu, yet the account exists on the server.
        assertTrue(screen() instanceof LocalLoginFragment);
        assertTrue(api().loginSync("Ligeiro", null, "segredo1").success);

        host.step("login_edit_name=Ligeiro");
        host.step("login_edit_password=segredo1");
        tapThenLeave("login_button_login");
        // Back returns to the menu that opened the login screen, and the late login reply leaves
        // the app there.
        assertTrue(screen() instanceof MainMenuFragment);
    }

    @Test
    public void savedCredentialsLogInByThemselves() throws IOException {
        api().registerSync("Automatico", "automatico@example.com", "segredo1", "segredo1");
        PrefsUtil.set(app(), "name", "Automatico");
        PrefsUtil.set(app(), "email", "automatico@example.com");
        PrefsUtil.set(app(), "password", "segredo1");
        // A last-use time one minute ago lets the launcher log in by itself when it starts.
        PrefsUtil.set(app(), "last", String.valueOf(System.currentTimeMillis() - 60_000));
        host = AppHost.launch();
        assertEquals("Login automatico: Automatico", ShadowToast.getTextOfLatestToast());
        assertEquals(AuthApiClient.nameToOfflineUUID("Automatico"), account("Automatico").get("uuid").getAsString());
    }

    @Test
    public void codeAndFieldRules() throws IOException {
        // formatCode normalises separators to dashes and returns null for the five-character
        // input.
        assertEquals("ab-12-cd", LocalRecovery2Fragment.formatCode("ab 12-cd"));
        assertEquals(null, LocalRecovery2Fragment.formatCode("ab12c"));
        // A valid name gives null, and the surrounding spaces are accepted.
        assertEquals(null, AuthApiClient.validateName(" Nick_1 "));
        assertTrue(AuthApiClient.validateName("ab").contains("entre 3 e 16"));
        assertTrue(AuthApiClient.validateName("nick-1").startsWith("Name inválido"));
        assertEquals("Email em formato inválido", AuthApiClient.validateEmail("a@b@c.com"));
        assertEquals("Senha contém caracteres inválidos", AuthApiClient.validatePassword("com espaco"));
        // The password mismatch is caught before any request is made.
        assertEquals("Senha e confirmação não batem", assertLocal(api().registerSync("Nick", "n@example.com", "segredo1", "segredo2")));
    }

    /**
     * A null rawBody shows that no request reached the server. The method returns the local
     * message.
     */
    private static String assertLocal(AuthApiClient.ApiResult<JsonObject> result) {
        assertEquals(null, result.rawBody);
        return result.message;
    }

    @Test
    public void serverMessagesAreCleaned() {
        assertEquals("Erro desconhecido.", AuthApiClient.cleanServerMessage(null));
        assertEquals("Nome já está em uso", AuthApiClient.cleanServerMessage("Nome já está em uso"));
        assertEquals("Código inválido ou expirado.", AuthApiClient.cleanServerMessage("C\uFFFDdigo inv\uFFFDlido para a senha"));
        assertEquals("Senha inválida.", AuthApiClient.cleanServerMessage("Senha inv\uFFFDlida"));
        assertEquals("Email inválido.", AuthApiClient.cleanServerMessage("E-mail n\uFFFDo aceito"));
        assertEquals("Muitas tentativas. Aguarde alguns minutos.", AuthApiClient.cleanServerMessage("Tente novamente\uFFFD"));
    }
}
