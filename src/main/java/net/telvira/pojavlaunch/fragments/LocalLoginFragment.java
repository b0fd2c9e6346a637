/*
 * Login screen that accepts a nick or an email with a password and sends them to the account API
 * asynchronously. A flag refuses repeat presses until a callback arrives. On success, back on the
 * UI thread, it reads the display name, optional email and token from the raw JSON body. It then
 * stores name, password and a timestamp in preferences, logs analytics, publishes the nick on
 * "mojang_login_todo" so LauncherActivity writes the offline account, and returns to the menu.
 * Errors clear the flag and show a toast; other buttons swap to the register and recovery screens.
 */
package net.telvira.pojavlaunch.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import net.fenvetia.redewarriors.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.warriors.FirebaseEvents;
import net.telvira.pojavlaunch.warriors.PasswordToggle;
import net.telvira.pojavlaunch.warriors.PrefsUtil;
import net.telvira.pojavlaunch.warriors.StaticValues;
import net.telvira.pojavlaunch.warriors.TokenFileUtils;
import net.telvira.pojavlaunch.warriors.WarriorsAnalytics;
import net.telvira.pojavlaunch.warriors.login.AuthApiClient;

import org.json.JSONObject;

public class LocalLoginFragment extends Fragment {
    public LocalLoginFragment() { super(R.layout.fragment_local_login); }
    public static final String TAG = "LOCAL_LOGIN_FRAGMENT";
    private EditText login_edit_name;
    private EditText login_edit_password;
    /**
     * True while a request is outstanding; only the callbacks set it back to false.
     */
    private boolean blocked = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Going back swaps in a new MainMenuFragment, which also pushes this screen onto the back
        // stack.
        view.findViewById(R.id.warriors_back_button).setOnClickListener(v ->
                Tools.swapFragment(requireActivity(), MainMenuFragment.class, MainMenuFragment.TAG, null));
        login_edit_name = view.findViewById(R.id.login_edit_name);
        login_edit_password = view.findViewById(R.id.login_edit_password);
        PasswordToggle.attach(login_edit_password, view.findViewById(R.id.login_password_toggle));

        view.findViewById(R.id.login_button_login).setOnClickListener(v -> {
            if (blocked) {
                Toast.makeText(requireContext(), "Aguarde, solicitação já enviada.", Toast.LENGTH_SHORT).show();
                return;
            }
            // A nick or an email: an email has an @.
            String user = login_edit_name.getText().toString().trim();
            boolean isEmail = user.contains("@");
            // Not trimmed, unlike the user field, so leading or trailing spaces count as part of
            // the password.
            String password = login_edit_password.getText().toString();

            // Set before the request is sent, so a second press during the call is refused.
            blocked = true;
            Toast.makeText(requireContext(), "Entrando...", Toast.LENGTH_SHORT).show();
            new AuthApiClient(StaticValues.LINK_API).loginAsync(isEmail ? null : user, isEmail ? user : null, password,
                    new AuthApiClient.ApiCallback<JsonObject>() {
                        @Override
                        public void onSuccess(AuthApiClient.ApiResult<JsonObject> result) {
                            // If the fragment has already left its activity, the result is dropped
                            // and blocked stays true.
                            if (getActivity() == null)
                                return;
                            requireActivity().runOnUiThread(() -> {
                                // Checked again because the runnable runs later, and the fragment
                                // may have detached in between.
                                if (getActivity() == null)
                                    return;
                                blocked = false;
                                if (!result.success) {
                                    // The user sees the cleaned message, while the raw message and
                                    // HTTP code go to the console.
                                    Toast.makeText(requireContext(), "Falha: " + AuthApiClient.cleanServerMessage(result.message), Toast.LENGTH_LONG).show();
                                    System.out.println("Info -> Falha: " + result.message + " code: " + result.httpCode);
                                    return;
                                }
                                String nick = user;
                                try {
                                    JSONObject json = new JSONObject(result.rawBody);
                                    // Falls back to the typed text when the body has no name, so
                                    // an email login without a name in the body keeps the email as
                                    // the nick.
                                    nick = json.optString("name", user);
                                    if (json.has("email")) PrefsUtil.set(requireContext(), "email", json.getString("email"));
                                    // getString throws when the token is missing; the catch skips
                                    // it, but the email saved above stays and the login continues.
                                    TokenFileUtils.saveToken(json.getString("token"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Runs even when parsing failed, so a body that is not JSON still
                                // logs in with the typed user.
                                PrefsUtil.set(requireContext(), "name", nick);
                                PrefsUtil.set(requireContext(), "password", password);
                                PrefsUtil.set(requireContext(), "last", String.valueOf(System.currentTimeMillis()));
                                FirebaseEvents.logLoginSuccess(requireContext());
                                WarriorsAnalytics.trackLoginSuccess(nick);
                                Toast.makeText(requireContext(), "Bem-vindo, " + nick + "!", Toast.LENGTH_LONG).show();
                                // Only the first element is read by LauncherActivity's listener,
                                // which runs synchronously here on the UI thread.
                                ExtraCore.setValue("mojang_login_todo", new String[]{nick, ""});
                                Tools.swapFragment(requireActivity(), MainMenuFragment.class, MainMenuFragment.TAG, null);
                            });
                        }

                        @Override
                        public void onError(Exception e, AuthApiClient.ApiResult<JsonObject> resultIfAny) {
                            e.printStackTrace();
                            try {
                                // requireActivity throws once the fragment is detached; the
                                // surrounding catch handles that, leaving blocked set.
                                requireActivity().runOnUiThread(() -> {
                                    blocked = false;
                                    // Shows the server's message when a result exists, otherwise a
                                    // generic error.
                                    Toast.makeText(requireContext(), resultIfAny != null ? resultIfAny.message : "Erro na requisição!", Toast.LENGTH_LONG).show();
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
        });

        view.findViewById(R.id.login_button_register).setOnClickListener(v ->
                Tools.swapFragment(requireActivity(), LocalRegisterFragment.class, LocalRegisterFragment.TAG, null));
        view.findViewById(R.id.login_button_recovery).setOnClickListener(v ->
                Tools.swapFragment(requireActivity(), LocalRecoveryFragment.class, LocalRecoveryFragment.TAG, null));
    }
}
