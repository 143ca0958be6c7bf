/*
 * Invoice request record that is sent to and returned from the server, and is also an MDBRecord
 * subclass. Fields marked @Expose map to the JSON keys named in their @SerializedName; under Gson
 * defaults, the other fields use their own names as JSON keys.
 */
package com.DrariRex.Model;

import com.DrariRex.Database.MDBRecord;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InvoiceModel extends MDBRecord<InvoiceModel> {
    @Expose
    @SerializedName("refId")
    public String refId;
    @Expose
    @SerializedName("InvoiceRequestId")
    public int InvoiceRequestId;
    public String Signature;
    public long Amount;
    public String DestinationBank;
    public String DestinationNumber;
    public String AccountNumber;
    public String Customer_Number;
    public String Description;
    @Expose
    @SerializedName("Comment")
    public String Comment;
    public String Name;
    public String InvoiceDate;
    @Expose
    @SerializedName("Status")
    public int Status;
    @Expose
    @SerializedName("StatusTitle")
    public String StatusTitle;
    public int Ack;
}
