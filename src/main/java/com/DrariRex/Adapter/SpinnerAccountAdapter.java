/*
 * Supplies account rows to a spinner, drawing both the closed selection and each drop-down row
 * from the same list handed to the ArrayAdapter. Each row shows the account's Value, followed by
 * its Key in parentheses unless the Key is 0.
 */
package com.DrariRex.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.DrariRex.Model.AccountsModel;
import com.DrariRex.R;

import java.util.List;

public class SpinnerAccountAdapter extends ArrayAdapter<AccountsModel>{

    private Context mContext;

    /**
     * The same list object given to super, read directly by position in both view methods.
     */
    private List<AccountsModel> OriginalData;

    public SpinnerAccountAdapter(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
        OriginalData = objects;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply positions.
        return position;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; convertView is never reused.
        View row = View.inflate(mContext, R.layout.spinner_dropdown,null);

        TextView txvRow = row.findViewById(R.id.txv_dropdown);

        // Key 0 shows Value alone; any other Key joins them, e.g. Value Savings with Key 1234
        // shows Savings(1234).
        if(OriginalData.get(position).Key==0)
            txvRow.setText(OriginalData.get(position).Value);
        else
            txvRow.setText(OriginalData.get(position).Value+"("+OriginalData.get(position).Key+")");

        return row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The closed spinner uses the spinner_item layout but the same label rule as the
        // drop-down.
        View row = View.inflate(mContext, R.layout.spinner_item,null);

        TextView txvRow = row.findViewById(R.id.txv_spinner_item);

        if(OriginalData.get(position).Key==0)
            txvRow.setText(OriginalData.get(position).Value);
        else
            txvRow.setText(OriginalData.get(position).Value+"("+OriginalData.get(position).Key+")");

        return row;
    }


}
