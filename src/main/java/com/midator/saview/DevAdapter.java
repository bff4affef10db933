/*
 * Backs the device list view with an in-memory list of device records, filled through AppendDev
 * from the UI-thread handler and drawn as one row per device.
 */
package com.midator.saview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.midator.sAnalyzor.IDNInf;

import java.util.ArrayList;

public class DevAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    public ArrayList<IDNInf.DevInf> devInfs;

    public DevAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.devInfs = new ArrayList<IDNInf.DevInf>();
    }

    /**
     * Adds a device only if no entry has the same ID, so repeated replies from one host show once;
     * the list is refreshed only when something is actually added.
     */
    public void AppendDev(IDNInf.DevInf devInf) {
        boolean isAdd = true;
        for (IDNInf.DevInf dev: devInfs) {
            if (dev.ID == devInf.ID) {
                isAdd = false;
                break;
            }
        }
        if (isAdd) {
            this.devInfs.add(devInf);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return devInfs.size();
    }

    @Override
    public Object getItem(int i) {
        return devInfs.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is the device ID built from the last two address octets of the sender.
        return devInfs.get(i).ID;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        IDNInf.DevInf devInf = devInfs.get(i);

        // Reuses a recycled row when one is given and inflates the layout otherwise.
        if (view == null) {
            view = this.inflater.inflate(R.layout.listview_dev, null);
        }

        TextView txtSN  = (TextView) view.findViewById(R.id.SN);
        TextView txtIDN = (TextView) view.findViewById(R.id.IDN);
        TextView txtIP  = (TextView) view.findViewById(R.id.IP);

        txtSN.setText(devInf.SN);
        txtIDN.setText(devInf.IDN);
        txtIP.setText(devInf.IP);
        // Even positions get the accent background, striping the list.
        if (i % 2 == 0) {
            view.setBackgroundResource(R.color.colorAccent);
        }
        return view;
    }
}
