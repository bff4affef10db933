/*
 * Finds devices on the local IPv4 subnet and lists them. onResume starts a UDPHelper listener
 * thread on port 7000 and onPause stops it. The scan button runs a sweep in an AsyncTask; replies
 * reach the handler, which appends them to the DevAdapter. Tapping a row opens the device's web
 * page in WebviewActivity. A sweep needs localIP, found once in onCreate, and the listener set up
 * by onResume.
 */
package com.midator.saview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.midator.sAnalyzor.IDNInf;
import com.midator.sAnalyzor.WebviewActivity;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class MainActivity extends Activity {
    static final int BROADCASTPORT = 7000;

    private UDPHelper udpHelper;
    private ConnectivityManager mConnectivityManager = null;
    private NetworkInfo mActiveNetInfo = null;
    private ListView lvwDev;
    private DevAdapter devAdapter;
    private byte[] localIP;
    private ImageButton btnScan;
    private Animation animation;

    /**
     * Created on the main thread, so messages posted by the listener thread are handled on the UI
     * thread, where the adapter may be changed; what 1 carries a parsed device record.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                IDNInf.DevInf devInf = (IDNInf.DevInf)msg.obj;
                devAdapter.AppendDev(devInf);
            }
            return false;
        }
    });

    /**
     * Runs the sweep off the UI thread because it pauses between sends for a few seconds, then
     * stops the spin animation and re-enables the button on the UI thread.
     */
    private class ScanAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            animation.cancel();
            btnScan.setEnabled(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // With no listener nothing is sent and the button is simply re-enabled.
            if (udpHelper!=null) {
                udpHelper.Scan(localIP, "*IDN?");
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.rotateanim);

        btnScan = (ImageButton) findViewById(R.id.btnScan);
        lvwDev = (ListView) findViewById(R.id.lvwDev);
        devAdapter = new DevAdapter(this);
        lvwDev.setAdapter(devAdapter);

        lvwDev.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                IDNInf.DevInf devInf = (IDNInf.DevInf)devAdapter.getItem(i);
                Intent intent = new Intent(MainActivity.this, WebviewActivity.class);
                // The device web page is served on port 8888 of the address the reply came from.
                intent.putExtra("URL", String.format("http://%s:8888/m/index.html", devInf.IP));
                startActivity(intent);
            }
        });

        mConnectivityManager = (ConnectivityManager) MainActivity.this.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        mActiveNetInfo = mConnectivityManager.getActiveNetworkInfo();

        // With no active network the dialog closes the activity when confirmed; with a network but
        // no usable IPv4 address the activity stays open but the scan button is never wired.
        if (mActiveNetInfo == null) {
            this.ShowMessage("错误", "当前网络不可用，请检查网络!", true);
        } else {
            getLocalIPAddress();
            if (localIP == null) {
                this.ShowMessage("错误", "当前网络不可用，请检查网络!", false);
                return;
            }
            TextView txtLIP = (TextView)findViewById(R.id.LocalIP);
            // Masking with 0xff turns the signed bytes into 0-255, so a byte of -64 prints as 192.
            txtLIP.setText(String.format("本机IP: %d.%d.%d.%d", localIP[0]&0xff, localIP[1]&0xff, localIP[2]&0xff,
                    localIP[3]&0xff));
            btnScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button stays disabled until ScanAsync finishes, so this button starts
                    // only one sweep at a time.
                    btnScan.startAnimation(animation);
                    btnScan.setEnabled(false);
                    new ScanAsync().execute();
                }
            });
        }
    }

    /**
     * Picks the address whose /24 subnet will be swept: each non-loopback, non-link-local IPv4
     * address overwrites localIP in turn, and the search stops at the first 192.168.100.x one, so
     * without such an address the last candidate wins.
     */
    private void getLocalIPAddress() {
        try {
            Enumeration<NetworkInterface> mEnumeration = NetworkInterface.getNetworkInterfaces();

            while (mEnumeration.hasMoreElements()) {
                NetworkInterface intf = mEnumeration.nextElement();
                boolean isBrk = false;
                Enumeration<InetAddress> enumIPAddr = intf.getInetAddresses();
                while (enumIPAddr.hasMoreElements()) {

                    InetAddress inetAddress = enumIPAddr.nextElement();
                    if (inetAddress.isLoopbackAddress() ||
                            inetAddress.isLinkLocalAddress() || inetAddress.getAddress().length != 4) {
                        continue;
                    }

                    localIP = inetAddress.getAddress();
                    if ((localIP[0]&0xFF) == 192 && (localIP[1]&0xFF)==168 && (localIP[2]&0xFF)==100) {
                        isBrk = true;
                        break;
                    }
                }
                if (isBrk) break;
            }

        } catch (SocketException e) {
            // On failure localIP keeps its previous value, which onCreate reports as an
            // unavailable network when still null.
            Log.e("Error",e.getLocalizedMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 创建监听
        try {
            // A fresh socket is bound to the listen port on every resume; if binding fails the
            // error dialog closes the activity.
            udpHelper = new UDPHelper(handler, BROADCASTPORT);
            new Thread(udpHelper).start();
        } catch (SocketException e) {
            this.ShowMessage("网络错误", e.getLocalizedMessage(), true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (udpHelper != null) {
            // Closing the socket ends the listener loop and frees the port for the next resume.
            udpHelper.stop();
        }
    }

    /**
     * isFinish is final so the button callback can read it; the activity finishes only after the
     * user confirms.
     */
    private void ShowMessage(String title, String message, final boolean isFinish) {
        AlertDialog mDialog = new AlertDialog.Builder(this)
                .setTitle(title).setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        if (isFinish) {
                            MainActivity.this.finish();
                        }
                    }
                    }).create();
        mDialog.show();
    }
}
