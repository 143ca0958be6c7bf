/*
 * Shows a searchable list of invoice requests in a RecyclerView, one card each, and lets the user
 * cancel a request from its card. The constructor keeps the full list in DataList and the shown
 * list in FilterData. ItemFilter builds a new FilterData from DataList, and getItemCount and
 * onBindViewHolder read only FilterData, so both follow the latest filter. Binding picks the
 * status text, its colour and which optional parts of the card to show from the Ack and Status
 * pair, then fills the other fields. The cancel link opens a confirmation dialog whose buttons
 * close it through the shared alertDialog field.
 */
package com.DrariRex.Adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.DrariRex.ConvertDateTime;
import com.DrariRex.Model.AccountsModel;
import com.DrariRex.Model.InvoiceModel;
import com.DrariRex.R;
import com.DrariRex.SendRequest;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> implements Filterable {
    private Context mContext;
    /**
     * DataList holds every invoice given to the constructor and is what ItemFilter searches;
     * FilterData holds the subset now shown and starts as the same list object.
     */
    private List<InvoiceModel> DataList,FilterData;
    /**
     * One filter instance is created per adapter and returned by every getFilter call.
     */
    private ItemFilter mFilter = new ItemFilter();
    /**
     * Holds the most recently created cancel dialog; its buttons dismiss whatever this field
     * refers to at the moment they are clicked.
     */
    private AlertDialog alertDialog;

    private String TAG = "History_Adapter";

    /**
     * The list is not copied, so DataList, FilterData and the caller's list are one object until a
     * filter result replaces FilterData.
     */
    public HistoryAdapter(Context context, List<InvoiceModel> list){
        mContext = context;
        DataList = list;
        FilterData = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view_item= LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_history_item,parent,false);
        return new ViewHolder(view_item);
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

        // position indexes the filtered list, not the full one.
        final InvoiceModel invoiceModel = FilterData.get(position);
        // Groups digits in threes with no decimal places, e.g. an Amount of 1234567 becomes
        // 1,234,567, using the default locale's grouping separator.
        DecimalFormat de = new DecimalFormat("#,###,###");
        final String amount_format= de.format(invoiceModel.Amount);

        // A recycled holder may carry parts an earlier bind hid, so each bind starts from the
        // layout's all-visible state before the branches below hide what they hide.
        holder.txv_cancel.setVisibility(View.VISIBLE);
        holder.lin_status.setVisibility(View.VISIBLE);
        holder.view_line_description.setVisibility(View.VISIBLE);
        holder.view_line_description_status.setVisibility(View.VISIBLE);

        // Ack 0 shows only the status line, hiding the cancel link, the status-comment block and
        // both divider lines.
        if(invoiceModel.Ack==0) {

            holder.txv_status.setText("وضعیت: "+invoiceModel.StatusTitle);
            holder.txv_status.setTextColor(mContext.getResources().getColor(R.color.save_color));
            holder.txv_cancel.setVisibility(View.GONE);
            holder.lin_status.setVisibility(View.GONE);
            holder.view_line_description.setVisibility(View.GONE);
            holder.view_line_description_status.setVisibility(View.GONE);
        }else if(invoiceModel.Ack==1 && invoiceModel.Status == 1){

            // Ack 1 with Status 1 is the only branch that does not hide txv_cancel, so the cancel
            // link shows.
            holder.txv_status.setText("وضعیت: "+invoiceModel.StatusTitle);
            holder.txv_status.setTextColor(mContext.getResources().getColor(R.color.posted_color));

            // A null Comment hides lin_status and view_line_description_status; an empty Comment
            // still shows the block, with empty text.
            if(invoiceModel.Comment != null)
                holder.txv_status_description.setText(""+invoiceModel.Comment);
            else{
                holder.lin_status.setVisibility(View.GONE);
                holder.view_line_description_status.setVisibility(View.GONE);
            }

        }else if(invoiceModel.Ack==1 && invoiceModel.Status==2){

            holder.txv_status.setText("وضعیت: "+invoiceModel.StatusTitle);
            holder.txv_status.setTextColor(mContext.getResources().getColor(R.color.in_progress_color));

            // Status 2 to 5 share one pattern: the cancel link and view_line_description_status
            // are hidden in every case, and a null Comment also hides lin_status and
            // view_line_description.
            holder.txv_cancel.setVisibility(View.GONE);
            holder.view_line_description_status.setVisibility(View.GONE);

            if(invoiceModel.Comment != null)
                holder.txv_status_description.setText(""+invoiceModel.Comment);
            else{
                holder.lin_status.setVisibility(View.GONE);

                holder.view_line_description.setVisibility(View.GONE);
            }

        }else if(invoiceModel.Ack==1 && invoiceModel.Status==3){

            holder.txv_status.setText("وضعیت: "+invoiceModel.StatusTitle);
            holder.txv_status.setTextColor(mContext.getResources().getColor(R.color.deposited_color));

            holder.txv_cancel.setVisibility(View.GONE);
            holder.view_line_description_status.setVisibility(View.GONE);

            if(invoiceModel.Comment != null)
                holder.txv_status_description.setText(""+invoiceModel.Comment);
            else{
                holder.lin_status.setVisibility(View.GONE);
                holder.view_line_description.setVisibility(View.GONE);
            }
        }else if(invoiceModel.Ack==1 && invoiceModel.Status==4){

            holder.txv_status.setText("وضعیت: "+invoiceModel.StatusTitle);
            holder.txv_status.setTextColor(mContext.getResources().getColor(R.color.no_deposit_color));

            holder.txv_cancel.setVisibility(View.GONE);
            holder.view_line_description_status.setVisibility(View.GONE);

            if(invoiceModel.Comment != null)
                holder.txv_status_description.setText(""+invoiceModel.Comment);
            else{
                holder.lin_status.setVisibility(View.GONE);
                holder.view_line_description.setVisibility(View.GONE);
            }
        }else if(invoiceModel.Ack==1 && invoiceModel.Status==5){

            holder.txv_status.setText("وضعیت: "+invoiceModel.StatusTitle);
            holder.txv_status.setTextColor(mContext.getResources().getColor(R.color.cancel_color));

            holder.txv_cancel.setVisibility(View.GONE);
            holder.view_line_description_status.setVisibility(View.GONE);

            if(invoiceModel.Comment != null)
                holder.txv_status_description.setText(""+invoiceModel.Comment);
            else{
                holder.lin_status.setVisibility(View.GONE);
                holder.view_line_description.setVisibility(View.GONE);
            }
        }

        // Any Ack and Status pair outside the branches above leaves the status text and colour as
        // they were.
        holder.txv_date.setText(""+ConvertDateTime.persianFullDate(invoiceModel.InvoiceDate));

        // Looks up the account whose Key equals the invoice's AccountNumber and shows the first
        // match as Value(Key); the code expects at least one match, since get(0) on an empty
        // result throws IndexOutOfBoundsException.
        List<AccountsModel> Accounts = new AccountsModel().list("Key=?",invoiceModel.AccountNumber);
        holder.txv_account.setText(Accounts.get(0).Value +"("+Accounts.get(0).Key+")");
        holder.txv_amount.setText(amount_format +" "+"ریال");
        // Appending an empty string turns a null field into the text "null" instead of passing
        // null to setText.
        holder.txv_destination_number.setText(invoiceModel.DestinationNumber+"");
        holder.txv_name.setText(invoiceModel.Name +"");
        holder.txv_bank.setText(invoiceModel.DestinationBank+"");
        holder.txv_description.setText(invoiceModel.Description+"");

        // A new listener is set on every bind, so a recycled holder's link always acts on the
        // invoice now bound to it; the listener captures invoiceModel, not position.
        holder.txv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mContext must be an Activity here, since it is cast both for the builder and for
                // its layout inflater.
                AlertDialog.Builder builder = new AlertDialog.Builder((Activity) mContext);
                View mView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.custom_dialog,null);
                builder.setView(mView);
                final Button btnOk,btnCancel;

                btnOk = mView.findViewById(R.id.btn_ok_custom_dialog);
                btnCancel = mView.findViewById(R.id.btn_cancel_custom_dialog);
                TextView txvheader = mView.findViewById(R.id.txv_header_dialog);
                txvheader.setText("لغو درخواست");
                ImageView imgcustomdialog = mView.findViewById(R.id.img_custom_dialog);
                imgcustomdialog.setImageResource(R.drawable.ic_info);
                TextView txvcustomdialog = mView.findViewById(R.id.txv_custom_dialog);
                txvcustomdialog.setText("آیا از لغو درخواست اطمینان دارید؟");
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sends the cancel request for this invoice's InvoiceRequestId and then
                        // closes the dialog; the list itself is not changed here.
                        new SendRequest(mContext).CancelInvoiceRequest(invoiceModel.InvoiceRequestId);
                        alertDialog.dismiss();
                    }
                });
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
                // Both button listeners reach the dialog only through alertDialog, which is
                // assigned here before show, so the field is set by the time either button can be
                // pressed.
                alertDialog = builder.create();
                // The animation style is written to the window's attributes before show, so the
                // opening transition uses it.
                alertDialog.getWindow().getAttributes().windowAnimations = R.style.MyDialogAnimationTheme;
                alertDialog.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counting FilterData keeps the item count in step with what onBindViewHolder indexes.
        return FilterData.size();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the main
     * thread, so only publishResults swaps the shown list and notifies the view.
     */
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is case-insensitive: the query and each field are lowercased before a
            // substring test.
            String filterString = constraint.toString().toLowerCase();
            FilterResults filterResults = new FilterResults();
            // If DataList is null, the list now shown becomes the search source.
            if (DataList == null)
                DataList = FilterData;
            final List<InvoiceModel> list = new ArrayList<InvoiceModel>();
            // An empty query restores the full list.
            if (constraint.length() == 0) {
                filterResults.values = DataList;
                filterResults.count = DataList.size();
            } else {
                for (int i = 0; i < DataList.size(); i++) {
                    String Name = DataList.get(i).Name;
                    String DestinationBank = DataList.get(i).DestinationBank;
                    String DestinationNumber = DataList.get(i).DestinationNumber;
                    String Description = DataList.get(i).Description;
                    // Amount is matched in its plain string form without grouping, so an Amount of
                    // 1500000 matches the query 500 but not 1,500 as shown on the card; null text
                    // fields are skipped.
                    String Amount = DataList.get(i).Amount + "";
                    String Comment = DataList.get(i).Comment;
                    String StatusTitle = DataList.get(i).StatusTitle;
                    String InvoiceDate = DataList.get(i).InvoiceDate;
                    // an item is added once if any of its fields matches
                    if ((Name != null && Name.toLowerCase().contains(filterString))
                            || (DestinationBank != null && DestinationBank.toLowerCase().contains(filterString))
                            || (DestinationNumber != null && DestinationNumber.toLowerCase().contains(filterString))
                            || (Description != null && Description.toLowerCase().contains(filterString))
                            || Amount.toLowerCase().contains(filterString)
                            || (Comment != null && Comment.toLowerCase().contains(filterString))
                            || (StatusTitle != null && StatusTitle.toLowerCase().contains(filterString))
                            || (InvoiceDate != null && InvoiceDate.toLowerCase().contains(filterString)))
                        list.add(DataList.get(i));
                }
                filterResults.values = list;
                filterResults.count = list.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces only the shown list; DataList is left intact, so later queries still search
            // every invoice, and notifyDataSetChanged redraws all cards.
            FilterData = (List<InvoiceModel>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Finds each card view once when the holder is created, so binding only sets text, colour and
     * visibility.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView  txv_account,txv_amount,txv_bank,txv_description,txv_destination_number,txv_name,txv_status,txv_date,txv_cancel,txv_status_description;
        public LinearLayout lin_status;
        public View view_line_description_status,view_line_description;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            txv_account = itemView.findViewById(R.id.txv_account);
            txv_amount = itemView.findViewById(R.id.txv_amount);
            txv_bank = itemView.findViewById(R.id.txv_bank);
            txv_destination_number = itemView.findViewById(R.id.txv_destination_number);
            txv_name = itemView.findViewById(R.id.txv_name);
            txv_cancel = itemView.findViewById(R.id.txv_cancel);
            txv_date = itemView.findViewById(R.id.txv_date);
            txv_status = itemView.findViewById(R.id.txv_status);
            // txv_description is bound to the txv_description_his_itm id, while
            // txv_status_description uses txv_description_status.
            txv_description = itemView.findViewById(R.id.txv_description_his_itm);
            txv_status_description = itemView.findViewById(R.id.txv_description_status);
            lin_status = itemView.findViewById(R.id.lin_status);
            view_line_description_status = itemView.findViewById(R.id.view_line_description_status);
            view_line_description = itemView.findViewById(R.id.view_line_description);
        }
    }
}
