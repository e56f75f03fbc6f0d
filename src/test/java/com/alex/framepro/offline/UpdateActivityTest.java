package com.alex.framepro.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import updateserver.UpdateServer;

/** The update jobs, from an opened UpdateActivity against the stub update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    private static final String NEWER = "Nova versão: 2.0\n\nCorreções de medição\n\nSeus projetos e permissões serão preservados.";
    private static final String VERIFIED = "Download verificado. Toque em Instalar atualização e confirme no Android.";
    private static final byte[] BYTES = "apk bytes 2.0".getBytes();
    private UpdateServer server;
    private File apk;

    @Before public void setUp() throws Exception {
        apk = File.createTempFile("FramePro-", ".apk");
        Files.write(apk.toPath(), BYTES);
        // The installed app (version 1 from the manifest) is signed by "0a0b".
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signers("0a0b");
    }

    @After public void tearDown() {
        if (server != null) server.stop();
        apk.delete();
    }

    /** The stub, with the certificate that the build made and the JVM trusts. */
    static UpdateServer stub(String address) throws Exception {
        return new UpdateServer(address, new File(System.getProperty("javax.net.ssl.trustStore")),
                System.getProperty("javax.net.ssl.trustStorePassword"));
    }

    private void serve(String address, long versionCode) throws Exception {
        server = stub(address);
        server.release(apk, versionCode, "2.0", "Correções de medição");
    }

    /** Opens the screen against a stub that offers version 2 with download URLs on the address. */
    private UpdateActivity offered(String address) throws Exception {
        serve(address, 2);
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        await(activity, NEWER);
        return activity;
    }

    private static SigningInfo signers(String certificate) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[]{new Signature(certificate)});
        return info;
    }

    /** Android's answer for the downloaded file, as its package parser would give it. */
    private static void archive(UpdateActivity activity, long versionCode, String certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = activity.getPackageName();
        info.setLongVersionCode(versionCode);
        info.signingInfo = signers(certificate);
        for (String name : new String[]{"update.part", "update.apk"})
            shadowOf(activity.getPackageManager()).setPackageArchiveInfo(new File(activity.getCacheDir(), name).getPath(), info);
    }

    private static ViewGroup root(UpdateActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static TextView status(UpdateActivity activity) {
        return (TextView) ((ViewGroup) root(activity).getChildAt(0)).getChildAt(1);
    }

    private static Button button(UpdateActivity activity, String text) {
        ViewGroup list = (ViewGroup) root(activity).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof Button && text.equals(((Button) list.getChildAt(i)).getText().toString()))
                return (Button) list.getChildAt(i);
        throw new AssertionError(text);
    }

    /** Runs the UI thread until the worker's result is shown. */
    private static void await(UpdateActivity activity, String expected) throws InterruptedException {
        for (int i = 0; i < 200 && !expected.equals(status(activity).getText().toString()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, status(activity).getText().toString());
    }

    private UpdateActivity downloaded() throws Exception {
        UpdateActivity activity = offered("https://updates.example");
        archive(activity, 2, "0a0b");
        button(activity, "Baixar atualização").performClick();
        await(activity, VERIFIED);
        return activity;
    }

    @Test public void checkOnOpenOffersNewerRelease() throws Exception {
        UpdateActivity activity = offered("https://updates.example");
        assertTrue(button(activity, "Baixar atualização").isEnabled());
    }

    @Test public void checkButtonSaysUpToDateOrNoUpdatesOffered() throws Exception {
        serve("https://updates.example", 1);
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        await(activity, "Seu aplicativo está atualizado.");
        server.release(null, 0, null, null);
        button(activity, "Verificar atualizações").performClick();
        await(activity, "O servidor ainda não oferece atualizações pelo aplicativo.");
        assertFalse(button(activity, "Baixar atualização").isEnabled());
    }

    @Test public void downloadLeavesVerifiedFile() throws Exception {
        UpdateActivity activity = downloaded();
        assertTrue(button(activity, "Instalar atualização").isEnabled());
        assertArrayEquals(BYTES, Files.readAllBytes(new File(activity.getCacheDir(), "update.apk").toPath()));
        assertFalse(new File(activity.getCacheDir(), "update.part").exists());
    }

    @Test public void downloadRefusesForeignHostAndAlteredFile() throws Exception {
        UpdateActivity activity = offered("https://mirror.example");
        button(activity, "Baixar atualização").performClick();
        await(activity, "Endereço da atualização não autorizado.");
        server.stop();

        serve("https://updates.example", 2);
        Files.write(apk.toPath(), "tampered".getBytes());
        button(activity, "Verificar atualizações").performClick();
        await(activity, NEWER);
        button(activity, "Baixar atualização").performClick();
        await(activity, "O arquivo não passou na verificação de integridade. Baixe novamente.");
        assertFalse(new File(activity.getCacheDir(), "update.part").exists());
        assertFalse(new File(activity.getCacheDir(), "update.apk").exists());
        assertTrue(button(activity, "Baixar atualização").isEnabled());
    }

    @Test public void downloadRefusesOtherSignersAndOtherVersion() throws Exception {
        UpdateActivity activity = offered("https://updates.example");
        archive(activity, 2, "0c0d");
        button(activity, "Baixar atualização").performClick();
        await(activity, "Assinatura incompatível com seu Frame Pro.");
        archive(activity, 3, "0a0b");
        button(activity, "Baixar atualização").performClick();
        await(activity, "Pacote ou versão incompatível.");
        assertFalse(new File(activity.getCacheDir(), "update.apk").exists());
    }

    @Test public void installAsksForPermissionThenHandsFileToInstaller() throws Exception {
        UpdateActivity activity = downloaded();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        button(activity, "Instalar atualização").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:com.alex.framepro.offline", settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        button(activity, "Instalar atualização").performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream input = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(BYTES, input.readAllBytes());
        }
        try (Cursor cursor = activity.getContentResolver().query(install.getData(), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("FramePro-update.apk", cursor.getString(0));
            assertEquals(BYTES.length, cursor.getLong(1));
        }
    }

    @Test public void providerRefusesWritesAndOtherPaths() throws Exception {
        UpdateActivity activity = downloaded();
        Uri update = Uri.parse("content://com.alex.framepro.offline.updates/update.apk");
        Uri other = Uri.parse("content://com.alex.framepro.offline.updates/update.part");
        for (String mode : new String[]{"w", "rw"}) {
            try { activity.getContentResolver().openFileDescriptor(update, mode); throw new AssertionError(mode); }
            catch (FileNotFoundException expected) { }
        }
        try { activity.getContentResolver().openInputStream(other); throw new AssertionError(); }
        catch (FileNotFoundException expected) { }
        assertNull(activity.getContentResolver().query(other, null, null, null, null));
    }
}
