/*
 * Exercises the modpack install from a manifest served by a local CdnServer: downloading into the
 * game folder with progress, skipping when the manifest's hash is unchanged, refusing paths that
 * leave the game folder, reinstalling, asking first on a store install, and requiring a login to
 * play. Each test writes the manifest through manifest(), starts an install with play_button,
 * warn_1_button or InjectInstall.installForceModsExplicit, and inspects the files under
 * Tools.DIR_GAME_NEW, the printed GET lines, toasts and ProgressKeeper. The CDN address in
 * StaticValues.LINK_CDN is shared static state, so it is pointed at this class's server before
 * each test and back at AppHost's server after it.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fenvetia.redewarriors.R;
import net.telvira.pojavlaunch.fragments.LocalLoginFragment;
import net.telvira.pojavlaunch.progresskeeper.ProgressKeeper;
import net.telvira.pojavlaunch.warriors.InjectInstall;
import net.telvira.pojavlaunch.warriors.StaticValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standins.AppHost;
import standins.CdnServer;

public class ModpackTest extends AppTestCase {
    /**
     * A fresh folder per test, so manifests and downloads from one test are not seen by the next.
     */
    @Rule
    public TemporaryFolder cdnFiles = new TemporaryFolder();
    private CdnServer cdn;

    @Before
    public void startCdn() throws IOException {
        // Serves from the folder's root; each file written below holds "file " plus its own name,
        // so a download can be compared byte for byte.
        cdn = (CdnServer) new CdnServer(cdnFiles.getRoot()).start();
        StaticValues.LINK_CDN = cdn.baseUrl();
        for (String name : new String[]{"a.jar", "b.jar", "c.cfg"}) {
            Files.write(cdnFiles.newFile(name).toPath(), ("file " + name).getBytes(StandardCharsets.UTF_8));
        }
    }

    @After
    public void stopCdn() {
        cdn.stop();
        // Restores the address other test classes rely on; keeping this test's address would point
        // them at a stopped server.
        StaticValues.LINK_CDN = AppHost.cdn.baseUrl();
    }

    private void manifest(String text) throws IOException {
        File file = new File(cdnFiles.getRoot(), "download/pojav/update.js");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static File game(String path) {
        return new File(Tools.DIR_GAME_NEW, path);
    }

    @Test
    public void playDownloadsTheModpackWithProgressThenStartsTheGame() throws IOException {
        manifest("h1 | ${BASE}a.jar | ${BASE}b.jar | ${BASE}c.cfg@path=config");
        launchLoggedIn("Jogador");
        List<Integer> progress = new CopyOnWriteArrayList<>();
        // Records every percentage reported and is removed right after the play step, so later
        // tests do not notify it.
        ProgressKeeper.ProgressListener listener = (key, percent, res, args) -> progress.add(percent);
        ProgressKeeper.addListener(listener);
        ShadowLog.clear();
        host.step("play_button");
        ProgressKeeper.removeListener(listener);

        assertEquals("file a.jar", new String(Files.readAllBytes(game("mods/a.jar").toPath()), StandardCharsets.UTF_8));
        assertTrue(game("mods/b.jar").exists());
        assertTrue(game("config/c.cfg").exists());
        // Play also writes options.txt with renderDistance:6 besides the downloaded files.
        assertTrue(new String(Files.readAllBytes(game("options.txt").toPath()), StandardCharsets.UTF_8).contains("renderDistance:6"));
        // Progress must start at 0, reach 100 and end with -1, with no task left counted
        // afterwards.
        assertEquals(0, (int) progress.get(0));
        assertTrue(progress.contains(100));
        assertEquals(-1, (int) progress.get(progress.size() - 1));
        assertEquals(0, ProgressKeeper.getTaskCount());
        assertEquals("Modpack atualizado para h1", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("play_button_clicked")));
    }

    @Test
    public void theSameHashDownloadsNothingAndANewOrFailedOneDownloadsAgain() throws IOException {
        manifest("h1 | ${BASE}a.jar");
        host = AppHost.launch();
        // Launching alone downloads nothing; the first explicit install fetches a.jar and a second
        // one with the same hash h1 fetches nothing.
        assertTrue(output("wait").isEmpty());
        InjectInstall.installForceModsExplicit();
        assertTrue(output("wait").contains("GET /a.jar"));
        InjectInstall.installForceModsExplicit();
        assertFalse(output("wait").contains("GET /a.jar"));
        // A new hash fetches every entry again, a.jar included, not only the added one.
        manifest("h2 | ${BASE}a.jar | ${BASE}b.jar");
        InjectInstall.installForceModsExplicit();
        String output = output("wait");
        assertTrue(output.contains("GET /a.jar") && output.contains("GET /b.jar"));
        // falta.jar is not on the CDN, so this install fails; the retry fetches a.jar again, which
        // shows a failed install does not mark the hash as done.
        manifest("h3 | ${BASE}a.jar | ${BASE}falta.jar");
        InjectInstall.installForceModsExplicit();
        host.step("wait");
        InjectInstall.installForceModsExplicit();
        assertTrue(output("wait").contains("GET /a.jar"));
    }

    @Test
    public void aPathOutsideTheGameFolderIsRefused() throws IOException {
        // The path climbs out of the game folder, so the install must stop with the error toast,
        // write nothing there and leave no progress task open.
        manifest("h3 | ${BASE}a.jar@path=../../fora");
        host = AppHost.launch();
        InjectInstall.installForceModsExplicit();
        host.step("wait");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Falha ao baixar modpack: Destino fora do %appdata%"));
        assertFalse(new File(Tools.DIR_GAME_NEW, "../../fora/a.jar").exists());
        assertEquals(0, ProgressKeeper.getTaskCount());
    }

    @Test
    public void reinstallDeletesTheModsAndFetchesThemAgain() throws IOException {
        manifest("h1 | ${BASE}a.jar");
        host = AppHost.launch();
        InjectInstall.installForceModsExplicit();
        host.step("wait");
        // A stray file in mods that the reinstall behind warn_1_button must delete before fetching
        // a.jar again.
        assertTrue(game("mods/old.jar").createNewFile());
        String output = output("warn_1_button");
        assertTrue(output.contains("GET /a.jar"));
        assertTrue(game("mods/a.jar").exists());
        assertFalse(game("mods/old.jar").exists());
    }

    @Test
    public void aPlayStoreInstallWithoutTheModpackAsksBeforeDownloading() throws IOException {
        manifest("h1 | ${BASE}a.jar");
        // Marks the app as installed by com.android.vending, which makes play ask before the first
        // download.
        app().getPackageManager().setInstallerPackageName(app().getPackageName(), "com.android.vending");
        launchLoggedIn("Novato");
        host.step("play_button");
        assertEquals("PRIMEIRA EXECUÇÃO", ((TextView) host.find("warriors_dialog_title")).getText().toString());
        assertFalse(game("mods/a.jar").exists());

        // a.jar is only downloaded after the dialog's positive button, and the launcher is still
        // on top afterwards.
        host.step("warriors_dialog_positive");
        assertTrue(game("mods/a.jar").exists());
        assertTrue(host.top() instanceof LauncherActivity);
    }

    @Test
    public void playWithoutLoginOpensTheLogin() {
        host = AppHost.launch();
        host.step("play_button");
        // Without a saved session, play shows a toast and opens the local login screen instead of
        // installing.
        assertEquals("Você precisa fazer login antes de jogar.", ShadowToast.getTextOfLatestToast());
        assertTrue(((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.container_fragment) instanceof LocalLoginFragment);
    }
}
