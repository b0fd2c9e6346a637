/*
 * First step of password recovery: checks the typed email, saves it to preferences under "email",
 * and asks the API to send a recovery code. A blocked flag stops a second request until the
 * callback, run on the UI thread, clears it. Success moves on to LocalRecovery2Fragment, which
 * reads the saved email; failure shows the cleaned server message. The back button returns to
 * LocalLoginFragment.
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
import net.telvira.pojavlaunch.warriors.PrefsUtil;
import net.telvira.pojavlaunch.warriors.StaticValues;
import net.telvira.pojavlaunch.warriors.login.AuthApiClient;

public class LocalRecoveryFragment extends Fragment {
    public static final String TAG = "LOCAL_RECOVERY_FRAGMENT";
    private EditText recovery_edit_email;
    /**
     * True between sending the request and its callback running on the UI thread; a click in that
     * window only shows a wait toast.
     */
    private boolean blocked = false;

    public LocalRecoveryFragment() {
        super(R.layout.fragment_local_recovery);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Back button - Go to Local Login
        View backBtn = view.findViewById(R.id.warriors_back_button);
        if (backBtn != null) {
            backBtn.setOnClickListener(v ->
                    Tools.swapFragment(requireActivity(), LocalLoginFragment.class, "LOCAL_LOGIN_FRAGMENT", null)
            );
        }

        recovery_edit_email = view.findViewById(R.id.recovery_edit_email);
        View recovery_button_register = view.findViewById(R.id.recovery_button_register);
        recovery_button_register.setOnClickListener(v -> {
            // Email validation runs before the blocked check, so a bad address gets its own
            // message even while a request is pending; null from validateEmail means the address
            // passed.
            String msg = AuthApiClient.validateEmail(recovery_edit_email.getText().toString());
            if (msg != null) {
                Toast.makeText(requireContext(),msg, Toast.LENGTH_SHORT).show();
                return;
            }

            if (blocked) {
                Toast.makeText(requireContext(),"Aguarde, solicitação já enviada.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Saved before the request so the next screen can send it with the code; it is written
            // even if the request then fails, and a later attempt overwrites it.
            PrefsUtil.set(requireContext(),"email",recovery_edit_email.getText().toString());

            blocked = true;
            Toast.makeText(requireContext(),"Requisitando...", Toast.LENGTH_SHORT).show();

            AuthApiClient api = new AuthApiClient(StaticValues.LINK_API);
            api.recoverRequestAsync(
                    recovery_edit_email.getText().toString(),
                    new AuthApiClient.ApiCallback<JsonObject>() {
                        @Override
                        public void onSuccess(AuthApiClient.ApiResult<JsonObject> result) {
                            // Skips all UI work when the fragment has left its activity; the check
                            // is repeated inside the runnable because detaching can happen before
                            // the runnable runs.
                            if (getActivity() == null)
                                return;
                            requireActivity().runOnUiThread(() -> {
                                if (getActivity() == null)
                                    return;
                                blocked = false;
                                if (result.success) {
                                    System.out.println("Info -> OK: " + result.rawBody);
                                    Toast.makeText(requireContext(),"Código enviado!", Toast.LENGTH_LONG).show();
                                    Tools.swapFragment(requireActivity(), LocalRecovery2Fragment.class, LocalRecovery2Fragment.TAG, null);
                                } else {
                                    Toast.makeText(requireContext(), AuthApiClient.cleanServerMessage(result.message), Toast.LENGTH_LONG).show();
                                    System.out.println("Info -> Falha: " + result.message + " code: " + result.httpCode);
                                }
                            });
                        }

                        @Override
                        public void onError(Exception e, AuthApiClient.ApiResult<JsonObject> resultIfAny) {
                            e.printStackTrace();
                            // The try/catch absorbs the IllegalStateException that requireActivity
                            // throws after detaching, so the error path cannot itself throw.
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
