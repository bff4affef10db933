/*
 * Holds the devices found by scanning and renders each as a list row with three text fields.
 * AppendDev skips any device whose ID equals one already listed, so repeated replies appear once.
 */
package com.midator.sAnalyzor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DevAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Public and read directly by getItem and getView; changes made from outside show only after
     * notifyDataSetChanged.
     */
    public ArrayList<IDNInf.DevInf> devInfs;

    public DevAdapter(Context context){
        this.context=context;
        inflater=LayoutInflater.from(context);
        this.devInfs=new ArrayList<>();
    }

    /**
     * Linear scan comparing ID with ==; the list refreshes only when something was actually added.
     */
    public void AppendDev(IDNInf.DevInf dev){
        boolean ndev=true;
        for(IDNInf.DevInf repdev:devInfs){
            if(repdev.ID==dev.ID){
                ndev=false;
                break;
            }
        }
        if(ndev){
            devInfs.add(dev);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return devInfs.size();
    }

    @Override
    public Object getItem(int pos) {
        return devInfs.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return devInfs.get(pos).ID;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup viewGroup) {
        IDNInf.DevInf devInf=devInfs.get(pos);
        View rowView = convertView;
        if (rowView == null) {
            // A row is inflated only when no recycled view is offered.
            rowView = inflater.inflate(R.layout.listview_dev, null);
        }
        TextView txtSN = (TextView) rowView.findViewById(R.id.SN);
        TextView txtIDN = (TextView) rowView.findViewById(R.id.IDN);
        TextView txtIP = (TextView) rowView.findViewById(R.id.IP);
        txtSN.setText(devInf.SN);
        txtIDN.setText(devInf.IDN);
        txtIP.setText(devInf.IP);

        // Only even positions set the accent background; odd positions keep whatever background
        // the view already has.
        if(pos%2==0){
            rowView.setBackgroundResource(R.color.colorAccent);
        }
        return rowView;
    }
}
