/*
 * Checks a release endpoint for a newer build, downloads the offered APK into the cache, verifies
 * it and hands it to the system installer. check() fetches the offer and stores it in release.
 * download() takes that offer to a single background thread, writes update.part, checks its size,
 * SHA-256 digest, package name, version and signers, then renames it to update.apk and records it
 * in verified. install() checks that file again and starts an install intent for a content URI.
 * The busy flag keeps steps from overlapping, and worker results reach the screen only through
 * ui().
 */
package com.alex.framepro.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class UpdateActivity extends Activity {
    private TextView status;
    private ProgressBar progress;
    private Button check, download, install;
    /**
     * Read and written only on the UI thread, by click handlers and ui() callbacks; it stays true
     * from the start of a step until its worker posts a result or an error.
     */
    private boolean busy = false;
    /**
     * Volatile because the download worker polls it inside its read loop while onDestroy sets it
     * on the UI thread.
     */
    private volatile boolean destroyed = false;
    /**
     * One thread, so queued requests run one after another in submission order; onDestroy
     * interrupts whatever is running.
     */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor();
    /**
     * The last offer whose version_code beat the installed one; null means there is nothing to
     * download.
     */
    private JSONObject release;
    /**
     * The renamed update.apk after every check passed; install() does nothing while this is null.
     */
    private File verified;

    @Override public void onCreate(Bundle state) {
        setTheme(android.R.style.Theme_Material_NoActionBar);
        super.onCreate(state);
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = Premium.dp(this, 24);
        root.setPadding(p, p, p, p);
        scroll.addView(root);
        setContentView(scroll);
        Premium.window(this, scroll);
        root.addView(Premium.title(this, "Atualizações do Frame Pro"));
        status = new TextView(this); Premium.text(status);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setVisibility(View.GONE);
        root.addView(progress);
        check = button(root, "Verificar atualizações", this::check);
        download = button(root, "Baixar atualização", this::download);
        install = button(root, "Instalar atualização", this::install);
        // Download opens only after a successful check, and install only after a verified
        // download; calling check() here queries the server as soon as the screen opens.
        download.setEnabled(false); install.setEnabled(false);
        button(root, "Voltar", this::finish);
        check();
    }

    private Button button(LinearLayout root, String text, Runnable action) {
        Button b = new Button(this); Premium.button(this, b); b.setText(text); root.addView(b);
        // Clicks are ignored while a step runs, so a button that is still enabled cannot start a
        // second overlapping operation.
        b.setOnClickListener(v -> { if (!busy) action.run(); });
        return b;
    }

    private void ui(Runnable update) {
        // Both flags are read when the callback runs on the UI thread, not when it was posted, so
        // results that arrive after the screen closes are dropped.
        runOnUiThread(() -> { if (!destroyed && !isFinishing()) update.run(); });
    }

    private void error(Exception e) {
        ui(() -> {
            busy = false;
            check.setEnabled(true);
            // A failed download keeps its offer, so it can be retried without checking again.
            download.setEnabled(release != null);
            progress.setVisibility(View.GONE);
            // Only messages from these two exception types reach the user; any other failure shows
            // a generic connection message instead of raw exception text.
            status.setText(e instanceof LicenseClient.Failure || e instanceof SecurityException
                    ? e.getMessage() : "Não foi possível concluir. Verifique a conexão e tente novamente.");
        });
    }

    @SuppressWarnings("deprecation")
    private long code(PackageInfo info) {
        // From API 28 the long version code is used; older releases read the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private void check() {
        if (busy) return;
        // Clearing both first means a stale offer or file cannot be downloaded or installed while
        // this check runs, or after it finds no update.
        busy = true; release = null; verified = null;
        install.setEnabled(false); download.setEnabled(false); check.setEnabled(false);
        status.setText("Consultando versão disponível…");
        executor.execute(() -> {
            try {
                JSONObject response = LicenseClient.get(this).request("GET", "/v1/releases/android", null);
                // Both the flag and a strictly higher code are needed, so server 42 against
                // installed 42 is not offered; when available is false, version_code is never
                // read, and if it is missing getLong throws into the catch.
                boolean available = response.optBoolean("available") &&
                        response.getLong("version_code") > code(getPackageManager().getPackageInfo(getPackageName(), 0));
                ui(() -> {
                    busy = false; check.setEnabled(true);
                    if (available) {
                        release = response; download.setEnabled(true);
                        status.setText("Nova versão: " + response.optString("version_name") +
                                "\n\n" + response.optString("notes") +
                                "\n\nSeus projetos e permissões serão preservados.");
                    } else status.setText("Seu aplicativo está atualizado.");
                });
            } catch (Exception e) {
                // A 404 is reported as updates not being offered rather than as an error, and
                // download stays disabled because release was cleared.
                if (e instanceof LicenseClient.Failure && ((LicenseClient.Failure) e).status == 404)
                    ui(() -> { busy = false; check.setEnabled(true);
                        status.setText("O servidor ainda não oferece atualizações pelo aplicativo."); });
                else error(e);
            }
        });
    }

    private void download() {
        if (release == null || busy) return;
        busy = true; check.setEnabled(false); download.setEnabled(false);
        progress.setVisibility(View.VISIBLE); progress.setIndeterminate(true);
        status.setText("Baixando atualização…");
        // Captured so the worker uses this offer even if release is replaced on the UI thread.
        JSONObject offer = release;
        executor.execute(() -> {
            // Data goes to update.part first, so update.apk only ever holds a file that passed
            // every check.
            File partial = new File(getCacheDir(), "update.part");
            HttpURLConnection connection = null;
            try {
                URL remote = new URL(offer.getString("url"));
                // getPort() returns -1 when no port is written, so the offered URL must give the
                // same port, or no port, exactly as this reference URL does.
                URL api = new URL("https://updates.example");
                // Only plain HTTPS APK paths on the update host are accepted
                if (!"https".equals(remote.getProtocol()) || !api.getHost().equals(remote.getHost()) ||
                        api.getPort() != remote.getPort() || remote.getUserInfo() != null ||
                        remote.getQuery() != null || remote.getRef() != null ||
                        !remote.getPath().matches("/downloads/[A-Za-z0-9_.-]+\\.apk"))
                    throw new SecurityException("Endereço da atualização não autorizado.");
                connection = (HttpURLConnection) remote.openConnection();
                // Redirects are not followed, so a 3xx answer fails the 200 test and nothing is
                // fetched from a host that was not checked.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
                // The length is -1 when the server does not send it; the 150 MiB cap (157,286,400
                // bytes) is also enforced while reading, because the header may be missing or
                // wrong.
                long length = connection.getContentLengthLong();
                if (length > 150L * 1024 * 1024) throw new IOException();
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(partial)) {
                    long size = 0; int read; byte[] buffer = new byte[65536]; int lastPercent = -1;
                    while ((read = input.read(buffer)) != -1) {
                        // onDestroy sets destroyed and interrupts this thread; throwing here lands
                        // in the catch, which deletes the partial file.
                        if (destroyed || Thread.currentThread().isInterrupted()) throw new IOException();
                        size += read; if (size > 150L * 1024 * 1024) throw new IOException();
                        output.write(buffer, 0, read); digest.update(buffer, 0, read);
                        // For example, 30 MiB read of 120 MiB gives 25; an unknown length gives -1
                        // and an indeterminate bar, and updates are posted only when the value
                        // changes.
                        final int percent = length > 0 ? (int) (size * 100 / length) : -1;
                        if (percent != lastPercent)
                            ui(() -> { progress.setIndeterminate(percent < 0);
                                       if (percent >= 0) { progress.setProgress(percent); status.setText("Baixando: " + percent + "%"); } });
                        lastPercent = percent;
                    }
                }
                StringBuilder sum = new StringBuilder();
                // Masking with 255 turns the signed byte into 0 to 255, so a byte of -1 prints as
                // ff.
                for (byte b : digest.digest()) sum.append(String.format(Locale.US, "%02x", b & 255));
                // Upper-case hex from the server is accepted; a missing sha256 field throws and is
                // reported as an error.
                if (!sum.toString().equalsIgnoreCase(offer.getString("sha256")))
                    throw new SecurityException("O arquivo não passou na verificação de integridade. Baixe novamente.");
                // The package checks run on the partial file before it takes the final name.
                validate(partial, offer.getLong("version_code"));
                File payload = new File(getCacheDir(), "update.apk");
                // Fails if an old update.apk exists and cannot be deleted, or if the rename fails.
                if (payload.exists() && !payload.delete() || !partial.renameTo(payload)) throw new IOException();
                ui(() -> {
                    verified = payload; busy = false; check.setEnabled(true); install.setEnabled(true);
                    progress.setVisibility(View.GONE);
                    status.setText("Download verificado. Toque em Instalar atualização e confirme no Android.");
                });
            } catch (Exception e) { partial.delete(); error(e); }
            finally { if (connection != null) connection.disconnect(); }
        });
    }

    // The APK must be this package, the offered newer version, and signed by the same certificates
    @SuppressWarnings("deprecation")
    private void validate(File apk, long version) throws Exception {
        PackageManager pm = getPackageManager();
        // From API 28 the signing-certificate data is requested; older releases use the legacy
        // signature array.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo downloaded = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo current = pm.getPackageInfo(getPackageName(), flags);
        // The archive must parse, carry this package name, match the offered version exactly and
        // be newer than what is installed.
        if (downloaded == null || !getPackageName().equals(downloaded.packageName) ||
                code(downloaded) != version || code(downloaded) <= code(current))
            throw new SecurityException("Pacote ou versão incompatível.");
        Signature[] first = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? downloaded.signingInfo.getApkContentsSigners() : downloaded.signatures;
        Signature[] second = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? current.signingInfo.getApkContentsSigners() : current.signatures;
        // The signer counts must match; the sets below then compare certificates by their string
        // form, so their order does not matter.
        if (first == null || second == null || first.length != second.length)
            throw new SecurityException("Assinatura incompatível.");
        Set<String> left = new HashSet<>(), right = new HashSet<>();
        for (Signature signature : first) left.add(signature.toCharsString());
        for (Signature signature : second) right.add(signature.toCharsString());
        if (!left.equals(right)) throw new SecurityException("Assinatura incompatível com seu Frame Pro.");
    }

    private void install() {
        if (verified == null || !verified.isFile()) return;
        try {
            // The cached file is checked again because it may have changed since the download.
            validate(verified, release.getLong("version_code"));
            if (!getPackageManager().canRequestPackageInstalls()) {
                new AlertDialog.Builder(this)
                        .setTitle("Permitir atualização")
                        .setMessage("Ative a permissão para instalar atualizações do Frame Pro. Depois volte e toque em Instalar atualização.")
                        .setNegativeButton("Cancelar", null)
                        .setPositiveButton("Abrir configurações", (dialog, which) -> startActivity(
                                new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                        Uri.parse("package:" + getPackageName()))))
                        .show();
                // The user has to come back and tap install again after granting the permission.
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Its path /update.apk is the only path UpdateProvider accepts.
            intent.setDataAndType(Uri.parse("content://" + getPackageName() + ".updates/update.apk"),
                    "application/vnd.android.package-archive");
            // The read grant lets the installer open the URI without access to this app's cache
            // directory.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) { error(e); }
    }

    @Override
    protected void onDestroy() {
        // destroyed is set before the executor is shut down, so the read loop stops at its next
        // chunk even if a blocking read ignores the interrupt.
        destroyed = true; executor.shutdownNow(); super.onDestroy();
    }
}
