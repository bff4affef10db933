/*
 * Checks a server for a newer app build and downloads it, talking to the UI only through Handler
 * messages with what 0. The constructor packs the local version text into one integer. start()
 * runs a thread that reads version.json, compares versions and, when the server's is higher, posts
 * the server version, the package size and the release notes. Update() runs a second thread that
 * streams the package into the directory given to setDir, posting each chunk size and then the
 * file or the failure text. Both threads write the shared mHttpconnection field.
 */
package com.midator.sAnalyzor;

import android.os.Handler;
import android.os.Message;

import com.google.gson.stream.JsonReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutoUpdate {
    /**
     * Local version packed as major*1000000 + minor*1000 + patch; it stays 0 when the text has no
     * match, so any positive server version counts as newer.
     */
    private int mVer=0;
    private Handler mHandler;
    private boolean mRunning;
    private String mSvrUrl;
    /**
     * Reassigned by each request on either thread; the catch blocks act on whichever connection it
     * holds last.
     */
    HttpURLConnection mHttpconnection;
    private String mpkgDir;


    public AutoUpdate(Handler handler,String Version, String Url) {
        mSvrUrl=Url;
        mHandler=handler;
        mRunning=false;
        //获取APP当前版本号
        Pattern p=Pattern.compile("(\\d{1,3}\\.){0,1}\\d{1,3}\\.\\d{1,3}\\s*$");
        Matcher m=p.matcher(Version);
        if(m.find()){
            String[] vers=m.toMatchResult().group(0).split("\\.");
            // The first two groups are major and minor: "2.5" gives 2005000, while "1.2.3" gives
            // 1002000 here plus 3 below, 1002003.
            mVer=Integer.parseInt(vers[0])*1000000+Integer.parseInt(vers[1])*1000;
            if(vers.length==3)
                mVer+=Integer.parseInt(vers[2]);
        }
    }

    //设置更新文件下载目录
    public void setDir(String path){
        mpkgDir=path;
    }
    public void start() {
        Thread t=new Thread(new SvrVerInf());
        t.start();
    }

    public void Update(){
        Thread t=new Thread(new DownUpdateFile());
        t.start();
    }

    public boolean isRunning(){
        return mRunning;
    }

    //获取服务器版本信息
    private class SvrVerInf implements Runnable {
        @Override
        public void run() {
            try {
                //获取服务器系统版本信息文件
                URL mUrl = new URL(mSvrUrl + "version.json");
                mHttpconnection = (HttpURLConnection) mUrl.openConnection();
                mHttpconnection.setConnectTimeout(5000);
                //解析JSON文件
                JsonReader jr = new JsonReader(new InputStreamReader(mHttpconnection.getInputStream()));
                int ver = 0;
                String CN = "";
                jr.beginObject();
                while (jr.hasNext()) {
                    String key = jr.nextName();
                    if ("version".equalsIgnoreCase(key)) {
                        jr.beginArray();
                        //版本号最多三段
                        int i=2;
                        while (jr.hasNext()) {
                            int dig;
                            //处理版本号为非数字的情况
                            try {
                                dig = jr.nextInt();
                                // Each part must fit in three digits; 1000 or more becomes 0
                                // instead of spilling into the next part.
                                if (dig >= 1000) dig = 0;
                            }catch (NumberFormatException e){
                                dig=0;
                            }
                            //版本号：主版本*10^6，次版本*10^3，修订版本*1
                            ver += dig * Math.pow(1000, i--);
                            if(i<0)break;
                        }
                        jr.endArray();
                    }else if("cn".equalsIgnoreCase(key)) {
                        StringBuilder cn = new StringBuilder();
                        jr.beginArray();
                        while (jr.hasNext()) {
                            cn.append(jr.nextString()).append("\n");
                        }
                        jr.endArray();
                        CN = cn.toString();
                        // Parsing ends once the notes are read, so any keys after "cn", a later
                        // "version" included, are never seen.
                        break;
                    }else {
                        jr.skipValue();
                    }
                }
                jr.close();
                //断开服务器连接
                mHttpconnection.disconnect();

                //比较自身版本，是否需要升级
                if (ver > mVer) {
                    Message msg = mHandler.obtainMessage();
                    //获取升级包文件大小，通知UI显示进度
                    mUrl = new URL(mSvrUrl + "sanalyzor.apk");
                    mHttpconnection = (HttpURLConnection) mUrl.openConnection();
                    msg.arg2 = mHttpconnection.getContentLength();
                    mHttpconnection.disconnect();

                    // arg1 is the server version, always above 0 here, which is how the UI tells
                    // this message from download messages, whose arg1 is 0.
                    msg.arg1 = ver;
                    msg.obj = CN;
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                }
            }catch (Exception e) {
                if (mHttpconnection != null) mHttpconnection.disconnect();
            }
        }
    }

    private class DownUpdateFile implements Runnable{
        @Override
        public void run() {
            InputStream is=null;
            BufferedInputStream bis=null;
            FileOutputStream fos=null;
            try{
                //读取升级包并保存
                URL mUrl=new URL(mSvrUrl+"sanalyzor.apk");
                mHttpconnection= (HttpURLConnection) mUrl.openConnection();
                is=mHttpconnection.getInputStream();

                File file = new File(mpkgDir, "Update.apk");
                fos=new FileOutputStream(file);
                bis=new BufferedInputStream(is);
                int len=0;
                byte[] buff=new byte[1024];
                // Each chunk posts its byte count in arg2 for the UI to add up; read returns -1
                // only at the end, so these counts are positive.
                while((len=bis.read(buff))!=-1){
                    fos.write(buff,0,len);
                    Message msg=mHandler.obtainMessage();
                    msg.what=0;
                    msg.arg1=0;
                    msg.arg2=len;
                    mHandler.sendMessage(msg);
                }
                // arg2 0 with the File in obj marks a finished download.
                Message msg=mHandler.obtainMessage();
                msg.what=0;
                msg.arg1=0;
                msg.arg2=0;
                msg.obj=file;
                mHandler.sendMessage(msg);
            } catch (Exception e){
                // arg2 -1 with the exception text marks failure; the progress dialog's cancel
                // button posts the same arg2 without text.
                Message msg=mHandler.obtainMessage();
                msg.what=0;
                msg.arg1=0;
                msg.arg2=-1;
                msg.obj=e.getLocalizedMessage();
                mHandler.sendMessage(msg);
            }finally{
                try{
                    //关闭资源
                    if(null!=fos) fos.close();
                    if(null!=bis) bis.close();
                    if(null!=is) is.close();
                }catch (Exception ec){

                }
            }
        }
    }
}
