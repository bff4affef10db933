/*
 * Exercises the update check and download. Start-up offers a newer version in a 版本升级 dialog, and
 * confirming downloads the APK into the app's external download folder with a progress dialog,
 * then starts an install. Results are compared against the file under stubs/update. progress()
 * finds the progress dialog by its pgrs_title view, and saved() is where the download must land.
 * The check reports through a Handler on the main looper, so each test waits and idles that
 * looper.
 */
package com.midator.sAnalyzor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class UpdateTest extends AppTest {
    private static final File APK = new File("stubs/update/sanalyzor.apk");

    private static String res(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private AlertDialog offer() {
        waitFor(() -> !dialogs("版本升级").isEmpty());
        return dialogs("版本升级").get(0);
    }

    private static Dialog progress() {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.findViewById(R.id.pgrs_title) != null) return shown;
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private File saved() {
        return new File(activity.getExternalFilesDir("download"), "Update.apk");
    }

    @Test
    public void startOffersTheNewerVersion() {
        start();
        assertEquals("1. 扫描列表中每台仪器只显示一次\n2. 修正取消升级后重复提示\n", String.valueOf(shadowOf(offer()).getMessage()));
    }

    @Test
    public void confirmDownloadsAndStartsTheInstall() throws Exception {
        start();
        click(offer(), AlertDialog.BUTTON_POSITIVE);
        // Done once the progress dialog exists and is dismissed; its texts then hold the final
        // counts, such as "N/N" and "100%" for an N-byte file.
        waitFor(() -> progress() != null && !progress().isShowing());
        assertEquals("升级更新...", text(progress(), R.id.pgrs_title));
        assertEquals(APK.length() + "/" + APK.length(), text(progress(), R.id.pgrs_number));
        assertEquals("100%", text(progress(), R.id.pgrs_percent));
        assertArrayEquals(Files.readAllBytes(APK.toPath()), Files.readAllBytes(saved().toPath()));

        // the started activities, last first: the install after the unknown-sources settings screen
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The content URI is the provider authority followed by the absolute path of the saved
        // file.
        assertEquals("content://com.midator.fileprovider" + saved().getPath(), install.getData().toString());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void noOfferForTheSameVersionOrWithoutVersionFile() {
        List<Integer> offered = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), msg -> offered.add(msg.arg1));
        String url = res(R.string.SvrUrl) + res(R.string.SvrDir);
        // Three checks share one handler: the same version, the older V1.1.0, and a URL without
        // the version directory; only the second may post.
        new AutoUpdate(handler, res(R.string.ver), url).start();
        new AutoUpdate(handler, "V1.1.0", url).start();
        new AutoUpdate(handler, res(R.string.ver), res(R.string.SvrUrl)).start();
        waitFor(() -> !offered.isEmpty());
        // Idling another second lets any late message from the other two checks be counted.
        idleFor(1000);
        // Exactly one arg1 value, 1001000, shows that only one check made an offer.
        assertEquals(List.of(1001000), offered);
    }

    @Test
    public void failedDownloadEndsWithAToast() throws Exception {
        start();
        AlertDialog offer = offer();
        // no sanalyzor.apk at the server's root
        Field autoUpdate = MainActivity.class.getDeclaredField("autoUpdate");
        Field svrUrl = AutoUpdate.class.getDeclaredField("mSvrUrl");
        autoUpdate.setAccessible(true);
        svrUrl.setAccessible(true);
        // Reflection replaces the download base of the AutoUpdate held by MainActivity before
        // confirming, so the download request fails.
        svrUrl.set(autoUpdate.get(activity), res(R.string.SvrUrl));
        click(offer, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !progress().isShowing());
        assertEquals("下载更新取消...", ShadowToast.getTextOfLatestToast());
        // A failed download must start no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelDuringTheDownloadOffersNothingAgain() {
        start();
        click(offer(), AlertDialog.BUTTON_POSITIVE);
        // Cancelling through the progress dialog's negative button lets the download still reach
        // full length, and the offer dialog must not appear a second time.
        click((AlertDialog) progress(), AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> saved().length() == APK.length());
        idleFor(500);
        assertEquals(1, dialogs("版本升级").size());
    }
}
