package com.midator.sAnalyzor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class ScanTest extends AppTest {
    // Taps the scan button, inside the stand-in LAN only, and waits until it is enabled again.
    private void scan() {
        assertEquals("本机IP: 192.168.100.1", text(R.id.LocalIP));
        View btnScan = activity.findViewById(R.id.btnScan);
        btnScan.performClick();
        // The button must be disabled while a scan runs, so its coming back marks the scan's end.
        assertFalse(btnScan.isEnabled());
        waitFor(btnScan::isEnabled);
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.lvwDev);
    }

    // Each row as the list shows it: "SN|IDN|IP".
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            View row = list().getAdapter().getView(i, null, list());
            rows.add(((TextView) row.findViewById(R.id.SN)).getText() + "|" + ((TextView) row.findViewById(R.id.IDN)).getText()
                    + "|" + ((TextView) row.findViewById(R.id.IP)).getText());
        }
        return rows;
    }

    @Test
    public void scanListsEachInstrumentOnce() {
        start();
        // A pause and resume before scanning must not raise the 网络错误 dialog, which start-up shows
        // when the listening port cannot be bound.
        controller.pause().resume();
        assertTrue(dialogs("网络错误").isEmpty());
        scan();
        waitFor(() -> rows().size() == 2);
        List<String> rows = rows();
        // Answers arrive in any order, so rows are sorted in natural String order before
        // comparing.
        rows.sort(null);
        assertEquals(Arrays.asList("SA1000A0007|MIDATOR,SA1000A,SA1000A0007,V2.1.0|192.168.100.7",
                "SA3000B0009|MIDATOR,SA3000B,SA3000B0009,V3.0.2|192.168.100.9"), rows);

        // A second scan receives the same answers again; the count still being 2 after a further
        // second shows repeats are not added.
        scan();
        idleFor(1000);
        assertEquals(2, rows().size());
    }

    @Test
    public void tappingARowOpensTheInstrumentPage() {
        start();
        scan();
        waitFor(() -> rows().size() == 2);
        // The third field of "SN|IDN|IP" is the address that the opened URL must contain.
        String ip = rows().get(1).split("\\|")[2];
        list().performItemClick(list().getAdapter().getView(1, null, list()), 1, list().getAdapter().getItemId(1));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("URL");
        assertTrue(url, url.matches("http://" + Pattern.quote(ip) + ":8888/m/m\\.index\\.html\\?t=\\d+"));
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    // Plays an instrument on loopback, from its own address, with the answer given.
    private static void answer(String from, String answer) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(from, 0))) {
            byte[] data = answer.getBytes(UTF_8);
            // The app listens on BROADCASTPORT at loopback here, and the packet's source address
            // becomes the row's IP.
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), MainActivity.BROADCASTPORT));
        }
    }

    @Test
    public void listenerTakesBothAnswerFormsAndIgnoresOthers() throws Exception {
        start();
        // Only the bare object with an SN and the Data-wrapped object with an SN should become
        // rows; answers without an SN, or that are not JSON, are dropped.
        answer("127.0.0.2", "{\"SN\":\"B2\",\"IDN\":\"Bare\"}");
        answer("127.0.0.3", "{\"Error\":0,\"Data\":{\"IDN\":\"No SN\"}}");
        answer("127.0.0.4", "{\"IDN\":\"No SN\"}");
        answer("127.0.0.5", "*IDN?");
        answer("127.0.0.206", "{\"Error\":0,\"Data\":{\"SN\":\"W6\",\"IDN\":\"Wrapped\"}}");
        // The extra 200 ms gives any wrongly accepted answer time to show up as a third row.
        waitFor(() -> rows().size() >= 2);
        idleFor(200);
        assertEquals(Arrays.asList("B2|Bare|127.0.0.2", "W6|Wrapped|127.0.0.206"), rows());
        assertEquals(206, list().getAdapter().getItemId(1));
    }
}
