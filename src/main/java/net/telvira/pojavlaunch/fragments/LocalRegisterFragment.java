/*
 * Runs the account registration screen, where the user enters a name, email, password and
 * confirmation. The name is checked locally before anything is sent, then an asynchronous register
 * request goes out through AuthApiClient. On success the returned token is saved, the credentials
 * and a timestamp are stored in PrefsUtil, a login request is queued in ExtraCore, and the main
 * menu replaces this fragment. The blocked flag covers the time between sending a request and its
 * callback running on the UI thread, and it is the only state the click handler and the callbacks
 * share.
 */
package net.telvira.pojavlaunch.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fenvetia.redewarriors.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.warriors.PasswordToggle;
import net.telvira.pojavlaunch.warriors.PrefsUtil;
import net.telvira.pojavlaunch.warriors.StaticValues;
import net.telvira.pojavlaunch.warriors.TokenFileUtils;
import net.telvira.pojavlaunch.warriors.login.AuthApiClient;

import org.json.JSONObject;

public class LocalRegisterFragment extends Fragment {
	public LocalRegisterFragment() { super(R.layout.fragment_local_register); }
    public static final String TAG = "LOCAL_REGISTER_FRAGMENT";
	private EditText register_edit_password;

	private EditText register_edit_password_confirm;

	private EditText register_edit_email;

	/**
	 * Guards against sending a second register request while one is pending. It is set only by the
	 * click handler and cleared only inside runnables posted to the UI thread, so it is always
	 * read and written on the main thread.
	 */
	private boolean blocked = false;
    private EditText mUsernameEditText;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        View backBtn = view.findViewById(R.id.warriors_back_button);
        if (backBtn != null) {
            backBtn.setOnClickListener(v -> Tools.swapFragment(requireActivity(), LocalLoginFragment.class, "LOCAL_LOGIN_FRAGMENT", null));
        }
        View helpLink = view.findViewById(R.id.register_help_link);
        if (helpLink != null) {
            helpLink.setOnClickListener(v -> Tools.openURL(requireActivity(), "https://www.launcher.example/mobile"));
        }
        mUsernameEditText = view.findViewById(R.id.register_edit_name);
		register_edit_email = view.findViewById(R.id.register_edit_email);
        register_edit_password = view.findViewById(R.id.register_edit_password);
        register_edit_password_confirm = view.findViewById(R.id.register_edit_password_confirm);
        PasswordToggle.attach(register_edit_password, view.findViewById(R.id.register_password_toggle));
        PasswordToggle.attach(register_edit_password_confirm, view.findViewById(R.id.register_password_confirm_toggle));

        // Name validation runs before the blocked check, so an invalid name shows its message
        // without ever setting blocked.
        view.findViewById(R.id.register_button_register).setOnClickListener(v -> {
            if (!checkEditText()) {
                // checkEditText has already failed, and the account file is checked again only to
                // pick which of two messages to show. If the file exists, the toast says the name
                // is taken; otherwise it shows the format rule.
                boolean exists = new File(Tools.DIR_ACCOUNT_NEW + "/" + mUsernameEditText.getText().toString() + ".json").exists();
                Toast.makeText(requireContext(), exists ? "Nome: j\u00E1 existe uma conta com esse nome neste aparelho" : "Nome: s\u00F3 letras juntas sem sinais ou n\u00FAmeros (3 a 16 caracteres)", Toast.LENGTH_SHORT).show();
                return;
            }

            if (blocked) {
                Toast.makeText(requireContext(), "Aguarde, solicita\u00E7\u00E3o j\u00E1 enviada.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Setting the flag before the request is built means a second tap during the request
            // reaches the check above and only shows the wait toast.
            blocked = true;
            Toast.makeText(requireContext(), "Registrando...", Toast.LENGTH_SHORT).show();

            AuthApiClient api = new AuthApiClient(StaticValues.LINK_API);
            api.registerAsync(
                    mUsernameEditText.getText().toString(),
                    register_edit_email.getText().toString(),
                    register_edit_password.getText().toString(),
                    register_edit_password_confirm.getText().toString(),
                    new AuthApiClient.ApiCallback<JsonObject>() {
                        @Override
						public void onSuccess(AuthApiClient.ApiResult<JsonObject> result) {
                            // The callback may run after the fragment has left its activity.
                            // Activity presence is checked before posting, and again inside the
                            // runnable, because the fragment can detach between the two.
                            if (getActivity() == null)
                                return;
                            requireActivity().runOnUiThread(() -> {
                                if (getActivity() == null)
                                    return;
                                blocked = false;
                                if (result.success) {
                                    System.out.println("Info -> OK");
                                    try {
                                        // A missing or unparseable token is only logged. The
                                        // credentials are still saved and the user still moves on
                                        // to the main menu.
                                        JSONObject json = new JSONObject(result.rawBody);
                                        TokenFileUtils.saveToken(json.getString("token"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    PrefsUtil.set(requireContext(), "name", mUsernameEditText.getText().toString());
                                    PrefsUtil.set(requireContext(), "email", register_edit_email.getText().toString());
                                    PrefsUtil.set(requireContext(), "password", register_edit_password.getText().toString());
                                    // The "last" value is in epoch milliseconds. MainMenuFragment
                                    // reads it and skips its own auto login when less than 30000
                                    // ms have passed, so registering does not trigger an immediate
                                    // second login.
                                    PrefsUtil.set(requireContext(), "last", String.valueOf(System.currentTimeMillis()));
                                    Toast.makeText(requireContext(), "Registro feito com sucesso!", Toast.LENGTH_LONG).show();
                                    // The typed name goes under the "mojang_login_todo" key with
                                    // an empty second element, for whatever listens on that key to
                                    // log in.
                                    ExtraCore.setValue("mojang_login_todo", new String[]{mUsernameEditText.getText().toString(), ""});
                                    Tools.swapFragment(requireActivity(), MainMenuFragment.class, MainMenuFragment.TAG, null);
                                } else {
                                    // blocked was already cleared above, so after a rejected
                                    // registration the user can correct the fields and tap again.
                                    Toast.makeText(requireContext(), "Falha: " + AuthApiClient.cleanServerMessage(result.message), Toast.LENGTH_LONG).show();
                                    System.out.println("Info -> Falha: " + result.message + " code: " + result.httpCode);
                                }
                            });
                        }

                        @Override
						public void onError(Exception e, AuthApiClient.ApiResult<JsonObject> resultIfAny) {
							e.printStackTrace();
                            // requireActivity throws IllegalStateException once the fragment is
                            // detached. The catch below keeps that from escaping the network
                            // callback, and in that case blocked is not reset.
                            try {
                                requireActivity().runOnUiThread(() -> {
                                    blocked = false;
                                    Toast.makeText(requireContext(), "Erro: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
            );
        });

        view.findViewById(R.id.register_button_login).setOnClickListener(v ->
                Tools.swapFragment(requireActivity(), LocalLoginFragment.class, "LOCAL_LOGIN_FRAGMENT", null));
    }

    /**
     * Returns true only for a name of 3 to 16 characters made of ASCII letters, digits and
     * underscore, with no existing "<name>.json" in Tools.DIR_ACCOUNT_NEW. For example, "Ana_1"
     * passes, "ab" fails on length, and "a b c" fails because the space matches the negated
     * character class.
     */
    private boolean checkEditText() {
        String name = mUsernameEditText.getText().toString();
		Pattern pattern = Pattern.compile("[^a-zA-Z0-9_]");
        Matcher matcher = pattern.matcher(name);

        boolean isInvalid = name.isEmpty() || name.length() < 3 || name.length() > 16 || matcher.find() || new File(Tools.DIR_ACCOUNT_NEW + "/" + name + ".json").exists();

        return !isInvalid;
    }
}
