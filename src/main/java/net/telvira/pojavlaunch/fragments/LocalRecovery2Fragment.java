/*
 * Second step of password recovery: the user types the recovery code and a new password, and the
 * screen sends them along with the email saved by the first step. A click on the register button
 * runs local checks in order (pending request, code shape, password rules), then sets the blocked
 * flag and starts an asynchronous confirm call. The callback moves to the UI thread, clears the
 * flag, and either returns to LocalLoginFragment or shows the server message. The back button also
 * returns to LocalLoginFragment.
 */
package net.telvira.pojavlaunch.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import net.fenvetia.redewarriors.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.warriors.PasswordToggle;
import net.telvira.pojavlaunch.warriors.PrefsUtil;
import net.telvira.pojavlaunch.warriors.StaticValues;
import net.telvira.pojavlaunch.warriors.login.AuthApiClient;

public class LocalRecovery2Fragment extends Fragment {
    public static final String TAG = "LOCAL_recovery2_FRAGMENT";
    private EditText recovery2_edit_code;
    private EditText recovery2_edit_password;
    /**
     * Guards against duplicate submissions: it is true from the moment a request is sent until its
     * callback runs on the UI thread.
     */
    private boolean blocked = false;

    public LocalRecovery2Fragment() {
        super(R.layout.fragment_local_recovery2);
    }

    /**
     * Strips every character outside ASCII letters and digits, requires exactly six to remain, and
     * groups them in pairs, e.g. "ab 12-c3" cleans to "ab12c3" and becomes "ab-12-c3"; null input,
     * or any other length after cleaning, gives null.
     */
    public static String formatCode(String input) {
        if (input == null) return null;

        // Remove caracteres não alfanuméricos (incluindo hífens existentes)
        String clean = input.replaceAll("[^A-Za-z0-9]", "");

        // Verifica se tem exatamente 6 caracteres
        if (clean.length() != 6) return null;

        // Formata como XX-XX-XX
        String formatted = clean.substring(0, 2) + "-" +
                clean.substring(2, 4) + "-" +
                clean.substring(4, 6);

        // Mantém o formato original se já estiver correto
        if (formatted.equals(input)) {
            return input;
        }

        return formatted;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Back button - Go to Local Login
        View backBtn = view.findViewById(R.id.warriors_back_button);
        // The layout may lack this button, so the listener is attached only when the button is
        // found.
        if (backBtn != null) {
            backBtn.setOnClickListener(v ->
                    Tools.swapFragment(requireActivity(), LocalLoginFragment.class, "LOCAL_LOGIN_FRAGMENT", null)
            );
        }

        recovery2_edit_code = view.findViewById(R.id.recovery2_edit_code);
        recovery2_edit_password = view.findViewById(R.id.recovery2_edit_password);
        PasswordToggle.attach(recovery2_edit_password, (ImageButton) view.findViewById(R.id.recovery2_password_toggle));
        View recovery2_button_register = view.findViewById(R.id.recovery2_button_register);
        recovery2_button_register.setOnClickListener(v -> {
            if (blocked) {
                Toast.makeText(requireContext(),"Aguarde, solicitação já enviada.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Validar formato do código
            String code = formatCode(recovery2_edit_code.getText().toString());
            // A null here also covers empty input, since an empty string cleans to length zero.
            if (code == null) {
                Toast.makeText(requireContext(),"Código em formato errado.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Validar senha

            String msg = AuthApiClient.validatePassword(recovery2_edit_password.getText().toString());
            // validatePassword reports acceptance as null; any other value is the message to show.
            if (msg != null) {
                Toast.makeText(requireContext(),msg, Toast.LENGTH_SHORT).show();
                return;
            }

            // The flag is set only after both checks pass, so rejected input never locks the
            // button.
            blocked = true;
            Toast.makeText(requireContext(),"Registrando...", Toast.LENGTH_SHORT).show();

            AuthApiClient api = new AuthApiClient(StaticValues.LINK_API);
            // The email comes from preferences, where LocalRecoveryFragment saved it before
            // requesting the code; the code sent is the hyphenated form, and the password is read
            // from the field again.
            api.recoverConfirmAsync(
                    PrefsUtil.get(requireContext(),"email"),
                    code,
                    recovery2_edit_password.getText().toString(),
                    new AuthApiClient.ApiCallback<JsonObject>() {
                        @Override
                        public void onSuccess(AuthApiClient.ApiResult<JsonObject> result) {
                            // Views, toasts, the fragment swap and the blocked flag are all
                            // handled on the UI thread, unless the fragment was detached meanwhile.
                            if (getActivity() == null)
                                return;
                            requireActivity().runOnUiThread(() -> {
                                if (getActivity() == null)
                                    return;
                                blocked = false;
                                // On failure the fields keep their contents, and the cleared flag
                                // lets the user resubmit at once.
                                if (result.success) {
                                    System.out.println("Info -> OK: " + result.rawBody);
                                    Toast.makeText(requireContext(),"Senha alterada!", Toast.LENGTH_LONG).show();
                                    Tools.swapFragment(requireActivity(), LocalLoginFragment.class, "LOCAL_LOGIN_FRAGMENT", null);
                                } else {
                                    Toast.makeText(requireContext(), AuthApiClient.cleanServerMessage(result.message), Toast.LENGTH_LONG).show();
                                    System.out.println("Info -> Falha: " + result.message + " code: " + result.httpCode);
                                }
                            });
                        }

                        @Override
                        public void onError(Exception e, AuthApiClient.ApiResult<JsonObject> resultIfAny) {
                            e.printStackTrace();
                            // requireActivity throws IllegalStateException once the fragment is
                            // detached; the catch absorbs it, leaving the flag set on a fragment
                            // that is no longer shown.
                            try {
                                requireActivity().runOnUiThread(() -> {
                                    blocked = false;
                                    Toast.makeText(requireContext(),"Erro na requisição!", Toast.LENGTH_LONG).show();
                                });
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
            );
        });

    }
}
