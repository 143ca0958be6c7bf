/*
 * Shows the logged-in customer's invoices in a one-column list. A status spinner and a search box
 * narrow the list. onCreateView inflates the layout and calls Cast, which registers a status
 * receiver, wires the views and fills the spinner. Picking a spinner entry queries InvoiceModel
 * for that customer and state and installs a new HistoryAdapter, and typing in the search box
 * filters the current adapter. When a Br_Status broadcast carries a Send_Request value of "1", the
 * receiver reloads all of the customer's invoices and resets the spinner to its first entry.
 */
package com.DrariRex.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.DrariRex.Adapter.HistoryAdapter;
import com.DrariRex.Adapter.SpinnerHistoryAdapter;
import com.DrariRex.MainService;
import com.DrariRex.Model.InvoiceModel;
import com.DrariRex.Model.PublicModel;
import com.DrariRex.R;
import com.DrariRex.SharedVariables;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends Fragment {

    private RecyclerView recyclerView;
    private Spinner spinner;
    private EditText edt_search;

    private HistoryAdapter historyAdapter;
    private SharedVariables sharedVariables;

    private View view ;
    /**
     * Holds only the list loaded by the receiver; the spinner path keeps its query result in a
     * local variable instead.
     */
    List<InvoiceModel> historyArrayList=null;

    private String TAG="History_Fragment";



    public HistoryFragment() {
        // Required empty public constructor
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
         view=inflater.inflate(R.layout.fragment_history, container, false);

        // Cast must run after inflation because every view lookup in it goes through the view
        // field.
        Cast ();
        return view;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registration in Cast, so each created view registers the receiver once
        // and its destruction removes it again.
        getActivity().unregisterReceiver( brodcast_Status);
    }


    private void Cast () {

        getActivity().registerReceiver( brodcast_Status, new IntentFilter(MainService.Br_Status));

        recyclerView= view.findViewById(R.id.rec_history);
        // A grid with a span count of 1 in vertical orientation lays the invoices out as a
        // single-column list.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 1);
        gridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(gridLayoutManager);
        edt_search = view.findViewById(R.id.edt_search_history);
        spinner=view.findViewById(R.id.spinner_history);

        // Position 0 holds the -1 entry, which the receiver relies on when it resets the
        // selection; the Id of each entry, not its label, decides the query in onItemSelected.
        ArrayList<PublicModel> spinnerStates=new ArrayList<>();
        spinnerStates.add(new PublicModel(-1,"همه موارد"));
        spinnerStates.add(new PublicModel(0,"ذخیره شده"));
        spinnerStates.add(new PublicModel(1,"ثبت شده"));
        spinnerStates.add(new PublicModel(2,"در حال پیگیری"));
        spinnerStates.add(new PublicModel(3,"واریز شده"));
        spinnerStates.add(new PublicModel(4,"عدم واریز"));
        spinnerStates.add(new PublicModel(5,"لغو شده"));

        sharedVariables=SharedVariables.getInstance( getContext ());
        // Read once and captured by the listener, so the spinner queries keep using this value
        // while the receiver reads the stored number again on each broadcast.
        final String CustomerNumber=sharedVariables.getString( sharedVariables.customerNumber);


        SpinnerHistoryAdapter SpAdapter=new SpinnerHistoryAdapter(getContext() ,R.layout.spinner_item,spinnerStates);
        spinner.setAdapter(SpAdapter);
        // A Spinner normally reports its initial selection once it is laid out, so this listener
        // also performs the first load of the list.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                final PublicModel selectedState = (PublicModel) spinner.getSelectedItem();
                spinner.setTag( selectedState.Id);

                List<InvoiceModel> listHistory=null;
                try{
                    // Id -1 takes every invoice of the customer; 0 takes rows with Ack "0" in any
                    // status; 1 to 5 take rows with Ack "1" and Status equal to the Id, so Id 3
                    // passes the arguments "1", "3" and the customer number. Any other Id leaves
                    // the list null.
                    if(selectedState.Id== -1){
                        listHistory = new InvoiceModel().listAll("Customer_Number=?","_id",CustomerNumber);
                    }else if(selectedState.Id==0){
                        listHistory = new InvoiceModel().listAll("Ack=? and Customer_Number=?","_id","0",CustomerNumber);
                    }else if(selectedState.Id==1){
                        listHistory =new InvoiceModel().listAll("Ack=? and Status=? and Customer_Number=?","_id","1","1",CustomerNumber);
                    }else if(selectedState.Id==2){
                        listHistory =new InvoiceModel().listAll("Ack=? and Status=? and Customer_Number=?","_id","1","2",CustomerNumber);
                    }else if(selectedState.Id==3){
                        listHistory =new InvoiceModel().listAll("Ack=? and Status=? and Customer_Number=?","_id","1","3",CustomerNumber);
                    }else if(selectedState.Id==4){
                        listHistory =new InvoiceModel().listAll("Ack=? and Status=? and Customer_Number=?","_id","1","4",CustomerNumber);
                    }else if(selectedState.Id==5){
                        listHistory =new InvoiceModel().listAll("Ack=? and Status=? and Customer_Number=?","_id","1","5",CustomerNumber);
                    }

                }catch (Exception e){
                    // After an exception the list stays null, the adapter is not replaced and the
                    // previously shown invoices remain.
                    Log.i(TAG,"catch_spinner_item="+e);
                }
                if(listHistory!=null){

                    // Each selection builds a new adapter, so any search text typed earlier does
                    // not carry over to the new list.
                    historyAdapter = new HistoryAdapter(getContext(),listHistory);
                    recyclerView .setAdapter(historyAdapter);
                    edt_search.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Goes through the historyAdapter field, so it filters whichever
                            // adapter was installed last, including one set by the receiver.
                            historyAdapter.getFilter().filter(s);
                        }
                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });


                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }
    private final BroadcastReceiver brodcast_Status = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra gives null and nothing happens; any value other than "1" is only
            // logged.
            String status = intent.getStringExtra("Send_Request");

            Log.i(TAG,"onReceive_status="+status);

            if(status!=null ) {
                if(status.equals("1") ) {
                    historyArrayList = new InvoiceModel().listAll("Customer_Number=?","_id",sharedVariables.getString(sharedVariables.customerNumber));

                    historyAdapter = new HistoryAdapter(getActivity(), historyArrayList);
                    recyclerView.setAdapter(historyAdapter);

                    // If the spinner is already at position 0, no selection event fires and the
                    // list set above stays. From any other position, onItemSelected runs and
                    // replaces it with the same customer-filtered "all" list.
                    spinner.setSelection(0);
                }
            }



        }
    };

}
