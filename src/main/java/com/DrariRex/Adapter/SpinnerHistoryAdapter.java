/*
 * Supplies PublicModel entries to a spinner, labelling both the closed selection and each
 * drop-down row with the entry's Name.
 */
package com.DrariRex.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.DrariRex.Model.PublicModel;
import com.DrariRex.R;

import java.util.ArrayList;

public class SpinnerHistoryAdapter extends ArrayAdapter<PublicModel> {

    private Context mContext;

    /**
     * The same list passed to super, indexed by position in both view methods.
     */
    private ArrayList<PublicModel> OriginalData;

    public SpinnerHistoryAdapter(Context context, int textViewResourceId, ArrayList objects) {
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
        // Each call inflates a fresh row and ignores convertView.
        View row = View.inflate(mContext, R.layout.spinner_dropdown,null);

        TextView txvRow = row.findViewById(R.id.txv_dropdown);
        txvRow.setText(OriginalData.get(position).Name);

        return row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The closed spinner uses the spinner_item layout and shows the same Name as the drop-down
        // row.
        View row = View.inflate(mContext, R.layout.spinner_item,null);

        TextView txvRow = row.findViewById(R.id.txv_spinner_item);
        txvRow.setText(OriginalData.get(position).Name);

        return row;
    }

}
