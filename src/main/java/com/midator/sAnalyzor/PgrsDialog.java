/*
 * Shows a progress dialog with a title, a count and a bold percentage, and reports cancellation to
 * a Handler. show builds fresh views and stores them in fields that setProgress and UpdateProgress
 * write to. dismiss closes the dialog and clears those fields, after which setProgress does
 * nothing. The cancel button sends its message only if setHandler was called first.
 */
package com.midator.sAnalyzor;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;

public class PgrsDialog {
    private Handler mHandler;
    private AlertDialog mDialog;
    private TextView mTitle,mPercent,mNumber;
    private ProgressBar mPgrsBar;
    private NumberFormat mPercentFormat;
    private int mMaxVal=0,mProgress=0;

    public PgrsDialog(){
        // Whole percentages only, formatted for the default locale, e.g. 0.256 shows as 26%.
        this.mPercentFormat = NumberFormat.getPercentInstance();
        mPercentFormat.setMaximumFractionDigits(0);
    }

    //设置消息异步回调
    public void setHandler(Handler handler){this.mHandler=handler;}

    public void dismiss(){
        if(null!=this.mDialog){
            this.mDialog.dismiss();
            this.mDialog=null;
        }
        this.mTitle=null;
        this.mPercent=null;
        this.mNumber=null;
        this.mPgrsBar=null;
    }

    //显示进度对话框
    public void show(Context context, String title, int maxval, boolean cancelable){
        // A second show closes the earlier dialog first, so each instance has at most one open.
        dismiss();

        LayoutInflater inflater = LayoutInflater.from(context);
        View view=inflater.inflate(R.layout.dialog_progress,null);

        mTitle=(TextView)view.findViewById(R.id.pgrs_title);
        mPercent=(TextView)view.findViewById(R.id.pgrs_percent);
        mNumber=(TextView)view.findViewById(R.id.pgrs_number);
        mPgrsBar=(ProgressBar)view.findViewById(R.id.pgrs_bar);

        mTitle.setText(title);
        this.mMaxVal=maxval;
        // The count restarts at 0 on each show, and maxval is the total, e.g. a byte size.
        this.mProgress=0;
        mPgrsBar.setMax(this.mMaxVal);
        mPgrsBar.setProgress(this.mProgress);
        UpdateProgress();

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(view);
        // Back presses and outside taps never close it; only the optional cancel button does.
        builder.setCancelable(false);
        if(cancelable){
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(mHandler!=null){
                        // Sends what 0, arg1 0 and arg2 -1, the same shape as a failed download
                        // message but without obj.
                        Message msg=mHandler.obtainMessage();
                        msg.what=0;
                        msg.arg1=0;
                        msg.arg2=-1;
                        mHandler.sendMessage(msg);
                    }
                    dialog.dismiss(); //关闭dialog
                }
            });
        }
        mDialog=builder.create();
        this.mDialog.show();
    }

    //更新进度条
    private void UpdateProgress(){
        // Shows "done/total", e.g. 512/2048.
        mNumber.setText(String.format("%d/%d",this.mProgress,this.mMaxVal));

        // Floating-point division: 512/2048 gives 0.25, and a zero maximum gives NaN or infinity
        // rather than an exception.
        double progress= 1.0f*this.mProgress/this.mMaxVal;

        //设置Percent
        final SpannableString stext = new SpannableString(mPercentFormat.format(progress));
        StyleSpan style = new StyleSpan(Typeface.BOLD);
        stext.setSpan(style, 0, stext.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPercent.setText(stext);
    }

    //设置进度条
    public void setProgress(int val,boolean isRelative){
        if(null!=mPgrsBar){
            // Relative mode adds val, as the handler does with downloaded chunk sizes; otherwise
            // val replaces the count.
            if(isRelative)this.mProgress+=val;
            else this.mProgress=val;
            // The bar clamps to its maximum, while the text shows the raw count.
            mPgrsBar.setProgress(this.mProgress);
            UpdateProgress();
        }
    }
}
