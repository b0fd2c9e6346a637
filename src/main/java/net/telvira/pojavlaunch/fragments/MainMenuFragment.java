/*
 * Runs the launcher's main screen: onViewCreated wires every control and starts the background
 * work once per view creation. It may run an update bootstrap found by reflection, shows login
 * state in the top bar, gates the store and the play button on a login rule, and sends an
 * auto-login request with stored credentials. Login state comes from the PrefsUtil "name" and
 * "password" values written by the login and register screens, and the same rule is used
 * everywhere: a non-empty name and a password of at least 5 characters. Play and the stored login
 * both report to other components through ExtraCore values, and onResume asks for the account
 * spinner to refresh.
 */
package net.telvira.pojavlaunch.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.kdt.mcgui.mcVersionSpinner;

import java.io.File;
import java.util.List;

import net.fenvetia.redewarriors.BuildConfig;
import net.fenvetia.redewarriors.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.contracts.OpenDocumentWithExtension;
import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.instances.Instance;
import net.telvira.pojavlaunch.instances.Instances;
import net.telvira.pojavlaunch.prefs.screens.LauncherPreferenceFragment;
import net.telvira.pojavlaunch.progresskeeper.ProgressKeeper;
import net.telvira.pojavlaunch.utils.FileUtils;
import net.telvira.pojavlaunch.warriors.PrefsUtil;
import net.telvira.pojavlaunch.warriors.StaticValues;
import net.telvira.pojavlaunch.warriors.TokenFileUtils;
import net.telvira.pojavlaunch.warriors.login.AuthApiClient;
import net.telvira.pojavlaunch.warriors.store.CentralCartStoreClient;

import org.json.JSONObject;

public class MainMenuFragment extends Fragment {

    public static final String TAG = "MainMenuFragment";

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the fragment reaches STARTED. The picker is limited to "jar" documents, and a null result
     * (the user cancelled) is ignored.
     */
    private final ActivityResultLauncher<Object> mModInstallerLauncher =
            registerForActivityResult(new OpenDocumentWithExtension("jar"), (data)->{
                if (data != null) {
                    Tools.launchModInstaller(requireContext(), data);
                }
            });
    private mcVersionSpinner mVersionSpinner;

    public MainMenuFragment() {
        super(R.layout.fragment_launcher);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Auto-update bootstrap via reflection; the class may be absent from the build.
        try {
            // The static run(FragmentActivity) method is invoked with a null receiver. Any failure
            // other than the class being absent is only logged, so the rest of the menu is still
            // built.
            Class<?> bs = Class.forName("net.telvira.pojavlaunch.warriors.update.LauncherUpdateBootstrap");
            bs.getMethod("run", androidx.fragment.app.FragmentActivity.class).invoke(null, requireActivity());
        } catch (ClassNotFoundException ignored) {
            // Bootstrap class not present: nothing to do.
        } catch (Throwable t) {
            android.util.Log.w("MainMenu", "Auto-update bootstrap failed", t);
        }

        // These views and the three below are used without null checks, so the layout must contain
        // all of these ids or setting their listeners throws a NullPointerException.
        View home_button = v.findViewById(R.id.home_button);
        View discord_button = v.findViewById(R.id.discord_button);
        View joystick_button = v.findViewById(R.id.joystick_button);
        View config_button = v.findViewById(R.id.config_button);
        View play_button = v.findViewById(R.id.play_button);

        View warn_1_button = v.findViewById(R.id.warn_1_button);
        View warn_2_button = v.findViewById(R.id.warn_2_button);
        View warn_3_button = v.findViewById(R.id.warn_3_button);

        View storeButton = v.findViewById(R.id.store_button);
        if (storeButton != null) {
            // The store button is shown only when the store client reports itself enabled and the
            // build is not one isPlayStoreBuild recognises.
            storeButton.setVisibility(CentralCartStoreClient.isStoreEnabled()
                    && !net.telvira.pojavlaunch.warriors.InjectInstall.isPlayStoreBuild(requireContext())
                    ? View.VISIBLE : View.GONE);
            storeButton.setOnClickListener(v2 -> {
                // Se não está logado no launcher, mostra dialog pedindo pra logar antes
                if (!net.telvira.pojavlaunch.warriors.store.StoreAuth.isLoggedIn(requireContext())) {
                    net.telvira.pojavlaunch.warriors.WarriorsDialog
                            .with(requireContext())
                            .title("FAÇA LOGIN PRIMEIRO")
                            .message("Você precisa estar logado no launcher pra acessar a loja. "
                                   + "Suas compras serão entregues no nick que você está logado aqui.")
                            .positive("LOGAR AGORA", () -> Tools.swapFragment(
                                    requireActivity(), LocalLoginFragment.class,
                                    "LOCAL_LOGIN_FRAGMENT", null))
                            .negative("CANCELAR", null)
                            .show();
                    return;
                }
                // This is reached only when StoreAuth reports the user as logged in.
                Tools.swapFragment(requireActivity(),
                        net.telvira.pojavlaunch.warriors.store.StoreFragment.class,
                        "StoreFragment", null);
            });
        }

        View editProfileButton = v.findViewById(R.id.edit_profile_button);
        if (editProfileButton != null) {
            editProfileButton.setOnClickListener(btn -> Tools.swapFragment(
                    requireActivity(),
                    LocalLoginFragment.class,
                    "LOCAL_LOGIN_FRAGMENT",
                    null
            ));
        }

        TextView topbarLoginTop = v.findViewById(R.id.warriors_login_top_text);
        TextView topbarLoginBottom = v.findViewById(R.id.warriors_login_bottom_text);
        String topbarName = PrefsUtil.get(requireContext(), "name");
        String topbarPassword = PrefsUtil.get(requireContext(), "password");
        // The rule is evaluated once when the view is created, so the top bar does not change
        // until the fragment's view is created again.
        boolean topbarLogged = topbarName != null && !topbarName.isEmpty() && topbarPassword != null && topbarPassword.length() >= 5;
        if (topbarLoginTop != null && topbarLoginBottom != null) {
            if (topbarLogged) {
                topbarLoginTop.setText("LOGADO");
                // toUpperCase uses the device's default locale.
                topbarLoginBottom.setText(topbarName.toUpperCase());
            } else {
                topbarLoginTop.setText("LOGIN");
                topbarLoginBottom.setText("ENTRAR");
            }
        }

        View menuButton = v.findViewById(R.id.warriors_menu_button);
        if (menuButton != null) {
            menuButton.setOnClickListener(btn -> Tools.swapFragment(
                    requireActivity(),
                    LauncherPreferenceFragment.class,
                    "SETTINGS_FRAGMENT",
                    null
            ));
        }

        TextView versionText = v.findViewById(R.id.warriors_version_text);
        if (versionText != null) {
            try {
                // BuildConfig.BUILD_DATE is a generated build field, and "APP" is the fallback if
                // setting it throws.
                versionText.setText(BuildConfig.BUILD_DATE);
            } catch (Exception ignored) {
                versionText.setText("APP");
            }
        }

        ImageView logoCenter = v.findViewById(R.id.warriors_logo_center);
        if (logoCenter != null) {
            try {
                // The animator resource must inflate to an AnimatorSet. A failed load or cast is
                // swallowed and the logo simply stays still.
                android.animation.AnimatorSet pulse = (android.animation.AnimatorSet)
                        android.animation.AnimatorInflater.loadAnimator(requireContext(), R.animator.warriors_logo_pulse);
                pulse.setTarget(logoCenter);
                pulse.start();
            } catch (Exception ignored) {
            }
        }

        // auto login:
        AuthApiClient api = new AuthApiClient(StaticValues.LINK_API);
        String email = PrefsUtil.get(requireContext(), "email");
        String password = PrefsUtil.get(requireContext(), "password");
        String name = PrefsUtil.get(requireContext(), "name");
        String timeLast = PrefsUtil.get(requireContext(), "last");

        // Only the password and timestamp are required. The name and email are passed on as read,
        // even if null.
        if(password != null && password.length() >= 5 && timeLast != null){
            // For example, with last = 1000 and cur = 25000, dif is 24000, below 30000, so no
            // request is sent. This is what keeps a fresh registration, which has just written
            // "last", from being followed by a second login.
            long last = Long.parseLong(timeLast);
            long cur = System.currentTimeMillis();
            long dif = cur - last;
            // Skip auto login if the last login was less than 30 seconds ago
            if(dif >= 30000){
                api.loginAsync(name, email, password, new AuthApiClient.ApiCallback<JsonObject>() {
                                               @Override
                                               public void onSuccess(AuthApiClient.ApiResult<JsonObject> result) {
                                                   if (getActivity() == null)
                                                       return;
                                                   requireActivity().runOnUiThread(() -> {
                                                       if (getActivity() == null)
                                                           return;
                    // The result is handled on the UI thread after re-checking that the activity
                    // is still present, since the fragment may have detached while the request
                    // ran.
                    if (result.success) {
                        System.out.println("Info -> OK");
                        try {
                            JSONObject json = new JSONObject(result.rawBody);
                            // A token save failure is swallowed on its own, so the toast and the
                            // login request still happen. A body without "name" is abandoned
                            // silently by the outer catch.
                            try {
                                TokenFileUtils.saveToken(json.getString("token"));
                            }catch (Exception ignored){}
                            Toast.makeText(requireContext(), "Login automatico: " + json.getString("name"), Toast.LENGTH_SHORT).show();
                            // Unlike registration, this takes the name from the server response
                            // rather than from the stored preference.
                            ExtraCore.setValue("mojang_login_todo", new String[]{json.getString("name"), ""});

                        }catch (Exception e){}
                    }

                    else {
                        // A rejected auto login only shows a toast. The stored credentials are
                        // left in place and are tried again on the next view creation.
                        Toast.makeText(requireContext(), "Falha: Favor fazer login!", Toast.LENGTH_LONG).show();
                        System.out.println("Info -> Falha: " + result.message + " code: " + result.httpCode);
                    }
                });
                                               }

                                               @Override
                                               public void onError(Exception e, AuthApiClient.ApiResult<JsonObject> resultIfAny) {
                                                   e.printStackTrace();
                                                   // isAdded is checked before posting and again inside
                                                   // the runnable, because the fragment can detach
                                                   // between the two.
                                                   if (!isAdded())
                                                       return;
                                                   requireActivity().runOnUiThread(() -> {
                                                       if (!isAdded())
                                                           return;
                                                       Toast.makeText(requireContext(), "Erro na requisi\u00e7\u00e3o!", Toast.LENGTH_LONG).show();
                                                   });
                                               }
                                           });
            }
        }

        // Deletes every entry in the shared mods directory except the file names listed in
        // StaticValues.MODS_PROTECTEDS, removing subdirectories recursively. The toast appears
        // before the deletion, and any exception stops the loop but not the rest of the handler.
        warn_1_button.setOnClickListener(btn -> {
            Toast.makeText(requireContext(), "Mods apagados. Clique em 'jogar' para de fato atualizar.", Toast.LENGTH_SHORT).show();
            // Apaga mods equivocados:
            try {
                File modsDir = new File(Instances.SHARED_DATA_DIRECTORY, "mods");
                List<String> arquivosProtegidos = StaticValues.MODS_PROTECTEDS;

                if (modsDir.exists() && modsDir.isDirectory()) {
                    File[] arquivos = modsDir.listFiles();
                    if (arquivos != null) {
                        for (File arquivo : arquivos) {
                            if (arquivosProtegidos.contains(arquivo.getName())) continue;
                            if (arquivo.isDirectory()) {
                                deleteRecursively(arquivo);
                            } else {
                                arquivo.delete();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Remove o mods_version.txt
            try {
                new File(Instances.SHARED_DATA_DIRECTORY, "mods_version.txt").delete();
            } catch (Exception ignored) {}

            try {
                new File(Instances.SHARED_DATA_DIRECTORY, "/mods_version.txt").delete();
            } catch (Exception ignored) {}

            // Força reinstalação imediata do modpack/mods
            PrefsUtil.setStatus(requireContext(), "default");
            net.telvira.pojavlaunch.warriors.InjectInstall.salvarString(net.telvira.pojavlaunch.PojavApplication.instance,"version", "none");

            net.telvira.pojavlaunch.warriors.InjectInstall.installForceModsExplicit();
        });
        warn_2_button.setOnClickListener(btn -> {
            Tools.openURL(requireActivity(), "https://youtu.be/example");
        });
        warn_3_button.setOnClickListener(btn -> {
            Tools.openURL(requireActivity(), "https://discord.com/channels/000000000000000000/000000000000000000");
        });

        home_button.setOnClickListener(btn -> {
            Tools.openURL(requireActivity(), "https://www.launcher.example/mobile");
        });

        discord_button.setOnClickListener(btn -> {
            Tools.openURL(requireActivity(), "https://discord.gg/example");
        });

        joystick_button.setOnClickListener(btn -> {
            // Keep legacy/custom controls available from the Warriors bottom navigation.
            startActivity(new android.content.Intent(requireContext(), net.telvira.pojavlaunch.CustomControlsActivity.class));
        });

        config_button.setOnClickListener(btn -> {
            Tools.swapFragment(requireActivity(), LauncherPreferenceFragment.class, "SETTINGS_FRAGMENT", null);
        });

        play_button.setOnClickListener(view -> {
            try {
                // This catches Throwable so that a failure in event logging can never stop the
                // play flow.
                net.telvira.pojavlaunch.warriors.FirebaseEvents.logPlayClicked(requireContext());
            } catch (Throwable ignored) {
            }

            String currentName = PrefsUtil.get(requireContext(), "name");
            String currentPassword = PrefsUtil.get(requireContext(), "password");
            // Login state is read again at click time rather than reusing topbarLogged, so
            // credentials saved after the view was created are taken into account.
            boolean logged = currentName != null && !currentName.isEmpty() && currentPassword != null && currentPassword.length() >= 5;

            if (!logged) {
                Toast.makeText(requireContext(), "Você precisa fazer login antes de jogar.", Toast.LENGTH_LONG).show();
                Tools.swapFragment(requireActivity(), LocalLoginFragment.class, "LOCAL_LOGIN_FRAGMENT", null);
                return;
            }

            // Play Store build sem modpack embutido: confirma se quer baixar agora.
            Context ctx = requireContext();
            // A build with no embedded modpack that isPlayStoreBuild recognises only gets the
            // download prompt. The handler returns whichever button is chosen, so the user has to
            // tap play again once the download finishes.
            boolean hasLocal = net.telvira.pojavlaunch.warriors.InjectInstall.hasEmbeddedModpack(ctx);
            if (!hasLocal && net.telvira.pojavlaunch.warriors.InjectInstall.isPlayStoreBuild(ctx)) {
                net.telvira.pojavlaunch.warriors.WarriorsDialog.with(ctx)
                    .title("PRIMEIRA EXECUÇÃO")
                    .message("O launcher precisa baixar o modpack do servidor (255 MB).\n\n"
                        + "⚠️ RECOMENDADO USAR Wi-Fi:\n"
                        + "• Wi-Fi: 2-5 minutos\n"
                        + "• 4G normal: 10-15 minutos\n"
                        + "• 4G ruim: 30+ minutos\n\n"
                        + "Após terminar de baixar, clique em JOGAR novamente.")
                    .positive("BAIXAR AGORA", () -> {
                        net.telvira.pojavlaunch.warriors.InjectInstall.installForceModsExplicit();
                        Toast.makeText(ctx,
                            "Download iniciado. Acompanhe a barra de progresso.",
                            Toast.LENGTH_LONG).show();
                    })
                    .negative("CANCELAR", null)
                    .show();
                return;
            }

            // Checa/atualiza modpack e inicia
            net.telvira.pojavlaunch.warriors.InjectInstall.installForceModsExplicit();

            // Outside "default" status, the game's mods directory must hold more than 10 entries.
            // With 10 the launch is refused, and with 11 a "11 mods instalados." toast appears and
            // the launch proceeds. A missing directory gives null from listFiles and counts as 0,
            // but an exception skips the check and lets the launch go ahead.
            if (!PrefsUtil.getStatus(requireContext()).equals("default")) {
                try {
                    File[] mods = new File(Tools.DIR_GAME_NEW, "mods").listFiles();
                    int modCount = mods != null ? mods.length : 0;
                    if (modCount <= 10) {
                        Toast.makeText(requireContext(), "Sem mods instalados. Reinstale o modpack / tente mais tarde.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(requireContext(), modCount + " mods instalados." , Toast.LENGTH_SHORT).show();
                }catch (Exception ignored){}
            }

            // The overlay is looked up in the activity's layout, not in this fragment's view, and
            // is only shown if present.
            View loadingOverlay = requireActivity().findViewById(R.id.warriors_loading_overlay);
            if (loadingOverlay != null) {
                loadingOverlay.setVisibility(View.VISIBLE);
            }

            // Play only sets the "launch_game" ExtraCore value; whatever listens on that key
            // starts the game.
            ExtraCore.setValue("launch_game", true);
        });

        mVersionSpinner = v.findViewById(R.id.mc_version_spinner);
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. Return values
     * are ignored, so a failed deletion leaves that entry and its parent in place without any
     * error.
     */
    private static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] filhos = file.listFiles();
            if (filhos != null) {
                for (File filho : filhos) {
                    deleteRecursively(filho);
                }
            }
        }
        // Deleta a pasta vazia ou o arquivo
        file.delete();
    }

    /**
     * Opens the selected instance's game directory, creating it first through
     * ensureDirectorySilently. It shows a toast instead when there is no selected instance or the
     * directory cannot be ensured.
     */
    private void openGameDirectory(Context ctx) {
        Instance instance = Instances.loadSelectedInstance();
        if (instance == null) {
            Toast.makeText(ctx, R.string.no_instance, Toast.LENGTH_LONG).show();
            return;
        }
        File gameDir = instance.getGameDirectory();
        if (FileUtils.ensureDirectorySilently(gameDir)) {
            Tools.openPath(ctx, gameDir, false);
        } else {
            Toast.makeText(ctx, R.string.gamedir_open_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every return to the menu, including coming back from login, so the account
        // spinner picks up account changes.
        ExtraCore.setValue("refresh_account_spinner", true);
    }

    /**
     * The picker opens only when ProgressKeeper reports no running tasks, and the input is null
     * because the contract already filters by extension.
     */
    private void runInstallerWithConfirmation(){
        if(ProgressKeeper.getTaskCount() == 0) {
            mModInstallerLauncher.launch(/* no mime */ null);
        } else {
            Toast.makeText(requireContext(), R.string.tasks_ongoing, Toast.LENGTH_LONG).show();
        }
    }
}
