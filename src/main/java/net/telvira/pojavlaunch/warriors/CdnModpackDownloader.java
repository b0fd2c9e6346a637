package net.telvira.pojavlaunch.warriors;

import android.content.Context;

import com.kdt.mcgui.ProgressLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.fenvetia.redewarriors.R;
import net.telvira.pojavlaunch.LauncherActivity;
import net.telvira.pojavlaunch.instances.Instances;
import net.telvira.pojavlaunch.progresskeeper.ProgressKeeper;
import net.telvira.pojavlaunch.utils.DownloadUtils;

/**
 * Baixa e aplica o modpack do CDN usando um manifesto unico "update.js"
 * no formato texto, com itens separados por "|":
 *
 * <pre>
 *   HASH_DO_MODPACK | URL_1 | URL_2 | URL_3
 * </pre>
 *
 * Regras:
 *  - Primeiro item do manifesto = hash / versao do modpack. Usado so para
 *    decidir se precisa baixar ou nao; e salvo nas preferencias depois que
 *    todos os arquivos baixaram.
 *  - Demais itens = URLs dos arquivos. Se a URL contiver "@path=", a parte
 *    depois vira o caminho relativo dentro de %appdata% onde o arquivo
 *    deve ser salvo. Se nao tiver "@path=", o arquivo vai direto para a
 *    pasta "mods" do %appdata%, usando apenas o nome do arquivo (tudo que
 *    esta apos a ultima "/").
 */
public final class CdnModpackDownloader {

    /** Caminho do manifesto (hash + lista de URLs) no CDN. */
    private static final String UPDATE_MANIFEST_PATH = "download/pojav/update.js";

    private static final HashMap<String, Integer> urlProgress = new HashMap<>();

    private CdnModpackDownloader() {}

    /**
     * Entrada publica: dispara o download em thread de background. So baixa quando:
     *  (a) o hash do manifesto do CDN mudou desde o ultimo download, OU
     *  (b) a pasta %appdata% nao tem mods.
     */
    public static void deploy(Context ctx) {
        new Thread(() -> downloadAndInstall(ctx), "ModpackDeployCDN").start();
    }

    /* ==================== Implementacao (deploy) ==================== */

    private static void downloadAndInstall(Context ctx) {
        try {
            // 1. Baixa o manifesto.
            String urlStr = StaticValues.LINK_CDN + UPDATE_MANIFEST_PATH;

            String raw = DownloadUtils.downloadString(urlStr);

            List<String> linhas = new ArrayList<>(Arrays.asList(raw.trim().split("\\s*\\|\\s*")));
            if (linhas.isEmpty()) {
                InjectInstall.postToast(ctx, "Manifesto vazio do CDN.");
                return;
            }

            // Primeiro item do manifesto = hash / versao do modpack.
            String versaoCriadorModPack = linhas.get(0);

            // Ja tem esta versao? Verifica tambem se o GAME DIR tem mods.
            // Se a pasta estiver sem mods, baixa tudo independente da pref.
            String versaoInstalada = InjectInstall.getPref(ctx, "modpack_deployed_version", "");
            if (versaoCriadorModPack.equalsIgnoreCase(versaoInstalada)
                    && InjectInstall.gameDirHasMods()) {
                return;
            }

            // 2. Destinos: tudo cai dentro do %appdata% (gameDir).
            File gameDir = Instances.SHARED_DATA_DIRECTORY;
            if (!gameDir.isDirectory() && !gameDir.mkdirs()) {
                throw new IOException("Falha ao criar " + gameDir.getAbsolutePath());
            }

            // Inicializa o mapa de progresso: cada URL comeca em 0.
            urlProgress.clear();
            for (int i = 1; i < linhas.size(); i++) {
                urlProgress.put(linhas.get(i), 0);
            }
            LauncherActivity.addObserve("Modpack RedeWarriors");
            ProgressKeeper.submitProgress("Modpack RedeWarriors", 0,
                    R.string.of_dl_progress, "Baixando modpack " + versaoCriadorModPack);

            // 3. Itens 1..N sao URLs dos arquivos do modpack.
            for (int i = 1; i < linhas.size(); i++) {
                String url = linhas.get(i);
                if (url == null || url.isEmpty()) continue;

                String urlDownload = url;
                File destino;
                if (url.contains("@path=")) {
                    // Formato: URL@path=pasta/dentro/appdata
                    String[] partes = url.split("@path=");
                    if (partes.length < 2) {
                        // "@path=" sem valor: cai em mods/
                        String[] spl = url.split("/");
                        String nomeArq = spl[spl.length - 1];
                        destino = new File(gameDir, "mods/" + nomeArq);
                    } else {
                        urlDownload = partes[0];
                        // Nome do arquivo = ultimo trecho da URL (sem o sufixo de path).
                        String[] urlSegs = urlDownload.split("/");
                        String nomeArq = urlSegs[urlSegs.length - 1];
                        String subpasta = partes[1].trim();
                        destino = new File(gameDir, subpasta + "/" + nomeArq);
                    }
                } else {
                    // Sem @path: manda para mods/, apenas com o NOME do arquivo.
                    String[] spl = url.split("/");
                    String nomeArq = spl[spl.length - 1];
                    destino = new File(gameDir, "mods/" + nomeArq);
                }

                if (!estaDentroDe(gameDir, destino)) {
                    throw new IOException("Destino fora do %appdata%: " + destino.getPath());
                }

                File parent = destino.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Falha ao criar " + parent.getAbsolutePath());
                }
                // Remove arquivo existente (download parcial ou versao anterior).
                if (destino.exists()) destino.delete();

                DownloadUtils.downloadFileMonitored(urlDownload, destino, new byte[8192],
                        (curr, max) -> {
                            int p = (int)((curr / (float) max) * 100);
                            urlProgress.put(url, p);
                            int total = calcularProgressoTotal();
                            ProgressKeeper.submitProgress("Modpack RedeWarriors",
                                    total, R.string.of_dl_progress,
                                    "Baixando modpack " + versaoCriadorModPack);
                        });

                // Marca como concluido (100%).
                urlProgress.put(url, 100);
            }

            // Salva o novo hash so com todos os arquivos baixados.
            InjectInstall.setPref(ctx, "modpack_deployed_version", versaoCriadorModPack);

            // 4. Aplica as otimizacoes no %appdata% final.
            InjectInstall.applyWarriorsOptimizations();

            // 5. Libera o progresso e mostra sucesso.
            ProgressLayout.clearProgress("Modpack RedeWarriors");
            InjectInstall.postToast(ctx, "Modpack atualizado para " + versaoCriadorModPack);

        } catch (Exception e) {
            ProgressLayout.clearProgress("Modpack RedeWarriors");
            e.printStackTrace();
            InjectInstall.postToast(ctx, "Falha ao baixar modpack: " + e.getMessage());
        }
    }

    private static boolean estaDentroDe(File base, File alvo) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) basePath += File.separator;
        return alvo.getCanonicalPath().startsWith(basePath);
    }

    private static int calcularProgressoTotal() {
        if (urlProgress.isEmpty()) return 0;
        long soma = 0;
        for (int p : urlProgress.values()) soma += p;
        return (int)(soma / urlProgress.size());
    }

}
