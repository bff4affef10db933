package com.midator.sAnalyzor;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

// The README's start command (not one of the tests): starts MainActivity in its host, Robolectric, as
// Android would, and prints what its screen and its dialogs show; inside the stand-in LAN
// (本机IP: 192.168.100.1) it also taps the scan button and prints the list that the scan fills.
public class RunApp extends AppTest {
    @Test
    public void run() {
        start();
        // Two seconds give start-up work on other threads time to reach the screen before it is
        // printed.
        idleFor(2000);
        show();
        if (text(R.id.LocalIP).equals("本机IP: 192.168.100.1")) {
            System.out.println("== tap the scan button");
            View btnScan = activity.findViewById(R.id.btnScan);
            btnScan.performClick();
            waitFor(btnScan::isEnabled);
            // The button is enabled again once the scan ends, but answers can still arrive, so
            // there is one more second before printing.
            idleFor(1000);
            show();
        }
    }

    private void show() {
        System.out.println("== screen");
        print(activity.getWindow().getDecorView(), "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also keeps dismissed dialogs, so only those still showing are
            // printed.
            if (dialog.isShowing()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView(), "  ");
            }
        }
    }

    private static void print(View view, String indent) {
        // A hidden view and everything under it are left out.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ImageButton) {
            System.out.println(indent + "[scan button, " + (view.isEnabled() ? "enabled" : "disabled") + "]");
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            // Rows are built from the adapter, not from the children, so rows that are not laid
            // out yet still print.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println(indent + "- row " + i);
                print(list.getAdapter().getView(i, null, list), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
