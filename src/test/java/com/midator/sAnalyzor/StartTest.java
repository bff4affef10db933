package com.midator.sAnalyzor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;

public class StartTest extends AppTest {
    @Test
    public void startShowsLanAddressAndEnablesScan() {
        start();
        assertEquals("本机IP: 192.168.100.1", text(R.id.LocalIP));
        assertTrue(activity.findViewById(R.id.btnScan).isEnabled());
    }

    @Test
    public void startWithoutNetworkOrPortShowsErrors() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        // Its positive button must finish the activity.
        AlertDialog error = dialogs("错误").get(0);
        assertEquals("当前网络不可用，请检查网络!", String.valueOf(shadowOf(error).getMessage()));
        assertFalse(activity.findViewById(R.id.btnScan).isEnabled());
        click(error, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        stop();

        try (DatagramSocket taken = new DatagramSocket(MainActivity.BROADCASTPORT)) {
            start();
            assertEquals(1, dialogs("网络错误").size());
        }
        stop();

        // a network whose link has no IPv4 address, as an IPv6-only one
        shadowOf(cm).setActiveNetworkInfo(network);
        assertEquals(0, new ProcessBuilder("ip", "-4", "addr", "flush", "dev", "veth-app").start().waitFor());
        try {
            start();
        } finally {
            assertEquals(0, new ProcessBuilder("ip", "addr", "add", "192.168.100.1/24", "dev", "veth-app").start().waitFor());
        }
        assertEquals("当前网络不可用，请检查网络!", String.valueOf(shadowOf(dialogs("错误").get(1)).getMessage()));
        assertFalse(activity.findViewById(R.id.btnScan).isEnabled());
    }
}
