/*
 * Main screen that finds devices on the local network, opens a chosen one in WebviewActivity, and
 * checks for app updates in the background. One Handler receives every background message: what 0
 * comes from AutoUpdate and PgrsDialog and drives the update prompt, progress and install, while
 * what 1 carries a found device into DevAdapter. onResume picks a local IPv4 address, enables
 * scanning and starts a UDPHelper listener thread, which onPause stops. The scan button then runs
 * ScanAsync to broadcast a query through that helper.
 */
package com.midator.sAnalyzor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class MainActivity extends Activity {
    /**
     * Port passed to UDPHelper whenever a listener is created.
     */
    static final int BROADCASTPORT=7000;
    static final String TAG="SANALYZOR";

    /**
     * The 4 raw bytes of the chosen IPv4 address; null until getLocalIPAddress finds one, and
     * scanning is enabled only after it is set.
     */
    private byte[] localIP;
    private ImageButton btnScan;
    private TextView txtLIP;
    private ListView lvwDev;
    private Animation animation;

    private DevAdapter devAdapter;
    private UDPHelper udpHelper;

    private PgrsDialog mPgrsDialog;
    private String mSrvUrl;
    private AutoUpdate autoUpdate;

    @RequiresApi(api = Build.VERSION_CODES.O)
    private Handler handler = new Handler( new Handler.Callback() {
        //Handler处理回调消息，分别处理UDP Scan结果和自动升级，以区分线程及消息来源
        @Override
        public boolean handleMessage(Message msg) {
        // For what 0, arg1 0 means download progress or its end, and a nonzero arg1 is the server
        // version from the check.
        if (msg.what == 0) {
            //自动升级消息
            if(msg.arg1==0&&mPgrsDialog!=null){
                //自动升级，异步任务线程通知显示进度
                if(msg.arg2>0) mPgrsDialog.setProgress(msg.arg2,true);
                else {
                    // An arg2 of 0 or less ends the download, so the dialog is closed and cleared;
                    // any progress message after that finds mPgrsDialog null and is ignored.
                    mPgrsDialog.dismiss();
                    mPgrsDialog=null;

                    //升级完成
                    if(msg.arg2==0&&null!=msg.obj){

                        // On Android 8 and up, the settings page opens when installs from this app
                        // are not allowed; the install intent below is still started right after.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            boolean installAllowed = getPackageManager().canRequestPackageInstalls();
                            if (!installAllowed) {
                                //打开设置页面让用户打开允许安装未知APP选项
                                startInstallPermissionSettingActivity();
                            }
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Below API 24 a plain file URI is used; from 24 on, the file is shared
                        // through a FileProvider, whose authority string has to match the provider
                        // declared in the manifest.
                        if (Build.VERSION.SDK_INT < 24) {
                            intent.setDataAndType(Uri.fromFile((File) msg.obj), "application/vnd.android.package-archive");
                        } else {
                            Uri contentUri = FileProvider.getUriForFile(MainActivity.this, "com.midator.fileprovider", (File) msg.obj);
                            //立即授予目标应用临时权限
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // NEW_TASK is needed because the activity is started from the base context
                        // rather than from the activity.
                        getBaseContext().startActivity(intent);
                    }
                    else if(-1==msg.arg2){
                        // arg2 -1 comes from both the cancel button and a failed download, so both
                        // end here and the failure text is not shown.
                        Toast.makeText(MainActivity.this, "下载更新取消...", Toast.LENGTH_LONG).show();
                    }
                    else if(null!=msg.obj){
                        // Any other non-positive arg2 that carries text shows that text.
                        Toast.makeText(MainActivity.this, (String)msg.obj, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(msg.arg1!=0) showUpdateDialog(msg.arg1,msg.arg2,(String)msg.obj);
        } else if (msg.what == 1) {
            //UPD Scan结果，udpHelper异步任务线程通知
            IDNInf.DevInf devInf = (IDNInf.DevInf) msg.obj;
            // Devices whose ID is already listed are dropped by AppendDev.
            devAdapter.AppendDev(devInf);
        }
        // Returning false lets the Handler's own handleMessage run as well, and that method does
        // nothing for a plain Handler.
        return false;
        }
        //处理未知应用安装限制
        @RequiresApi(api = Build.VERSION_CODES.O)
        private void startInstallPermissionSettingActivity() {
                Uri packageURI = Uri.parse("package:"+getPackageName());
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                startActivityForResult(intent,10086);
        }
    });

    //升级询问对话框
    private void showUpdateDialog(final int svrver,final int size, final String UpdateContent) {
        // The message is the release notes from version.json, one array entry per line.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("版本升级");
        builder.setMessage(UpdateContent).setCancelable(false); //cancelable(False):不可通过返回键关闭对话框
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //获取服务器更新信息下载apk文件
                Log.i(TAG, "下载apk,更新");
                dialog.dismiss(); //关闭dialog

                // The dialog is created before the download starts so the first chunk message
                // finds it; its maximum is the size from the check, e.g. 2048000 bytes, and chunk
                // sizes are added toward it.
                mPgrsDialog=new PgrsDialog();
                // With the handler set, the dialog's cancel button posts arg2 -1 back here.
                mPgrsDialog.setHandler(handler);
                mPgrsDialog.show(MainActivity.this,"升级更新...",size,true);

                autoUpdate.Update();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            //取消更新APP
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss(); //关闭dialog
            }
        });
        AlertDialog ad = builder.create();
        ad.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //加载UDP Scan按钮动画
        animation= AnimationUtils.loadAnimation(this,R.anim.rotateanim);

        //自动更新设置
        mSrvUrl=getResources().getString(R.string.SvrUrl)+getResources().getString(R.string.SvrDir);
        // The version text comes from a string resource; the check starts at once, and its answer
        // is handled later on the UI thread.
        autoUpdate = new AutoUpdate(handler,getResources().getString(R.string.ver),mSrvUrl);
        // The package is saved as Update.apk in the app's external "download" files directory.
        autoUpdate.setDir(getExternalFilesDir("download").getPath());
        autoUpdate.start();

        //初始化控件和消息绑定
        btnScan = (ImageButton) findViewById(R.id.btnScan);
        lvwDev = (ListView) findViewById(R.id.lvwDev);
        txtLIP = (TextView) findViewById(R.id.LocalIP);

        devAdapter = new DevAdapter(this);
        lvwDev.setAdapter(devAdapter);

        lvwDev.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                IDNInf.DevInf dev = (IDNInf.DevInf) devAdapter.getItem(i);

                //主activity显示WebviewActivity
                Intent intent = new Intent(MainActivity.this, WebviewActivity.class);
                // The millisecond timestamp query makes every opened URL distinct.
                intent.putExtra("URL", String.format("http://%s:8888/m/m.index.html?t=%d", dev.IP, System.currentTimeMillis()));
                startActivity(intent);
            }
        });

        // Stays disabled until onResume finds a local address.
        btnScan.setEnabled(false);
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //开始动画,执行UDP Scan
                btnScan.startAnimation(animation);
                // Disabled during the broadcast so scans cannot overlap; onPostExecute enables it
                // again.
                btnScan.setEnabled(false);
                //开启AsyncTask级UDP广播
                ScanAsync scanAsync = new ScanAsync();
                scanAsync.execute();
            }
        });
    }

    //获取本机IP
    private void getLocalIPAddress() {
        try {
            // Keeps the last non-loopback, non-link-local IPv4 address seen across all interfaces,
            // but stops at the first one in 192.168.100.x.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                boolean brk=false;
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // An address length of 4 limits this to IPv4.
                    if(!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress.getAddress().length==4){
                        localIP=inetAddress.getAddress();
                        //优先使用192.168.100网段地址
                        if((localIP[0]&0xff)==192 && (localIP[1]&0xff)==168 && (localIP[2]&0xff)==100 ){
                            brk=true;
                            break;
                        }
                    }
                }
                // brk carries the inner break out to the interface loop.
                if(brk){
                    break;
                }
            }
        } catch (SocketException ex) {
            Log.e("Error", ex.getLocalizedMessage());
        }
    }

    //启动创建，检查网络配置，创建UDP广播和接收
    @Override
    protected void onResume() {
        super.onResume();

        ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mActiveNetwork = mConnectivityManager.getActiveNetworkInfo();

        btnScan.setEnabled(false);
        // With no active network the activity closes once the message is dismissed; without a
        // usable address the message leaves it open.
        if(mActiveNetwork==null){
            ShowMessage("错误","当前网络不可用，请检查网络!",true);
        }else {
            //获取本机IP
            getLocalIPAddress();
            if(localIP==null){
                ShowMessage("错误","当前网络不可用，请检查网络!",false);
            }else {
                txtLIP.setText(String.format("本机IP: %d.%d.%d.%d", localIP[0] & 0xff, localIP[1] & 0xff, localIP[2] & 0xff, localIP[3] & 0xff));
                btnScan.setEnabled(true);
            }
        }

        //创建UDP后台监听线程
        try {
            // A new listener is created on every resume to match the stop in onPause; a
            // SocketException closes the activity after the message.
            udpHelper=new UDPHelper(handler,BROADCASTPORT);
            Thread thread=new Thread(udpHelper);
            thread.start();
        } catch (SocketException e) {
            ShowMessage("网络错误",e.getLocalizedMessage(),true);
        }
    }

    //暂停APP，停止UDP广播和接收
    @Override
    protected void onPause() {
        super.onPause();
        if(udpHelper!=null) udpHelper.stop();
    }

    //显示信息提示框
    private void ShowMessage(String sTitle,String sMsg,final boolean close){
        new AlertDialog.Builder(this).setTitle(sTitle)
                .setMessage(sMsg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // When close is true, pressing OK also finishes the activity.
                        if(close) finish();
                    }
                })
                .create()
                .show();
    }

    //UDP广播，AsyncTask异步任务线程
    private class ScanAsync extends AsyncTask<Void, Void,Void>{
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            //UDP广播完毕，结束动画
            animation.cancel();
            btnScan.setEnabled(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            //UDP广播
            if(udpHelper!=null){
                // Runs on a background thread; the null check covers a listener that was never
                // created, and any replies come back as what 1 messages.
                udpHelper.Scan(localIP,"*IDN?");
            }
            return null;
        }
    }
}
