/*
 * Account entry pairing a numeric Key with a display Value, as delivered in the list of accounts
 * in LoginModel.
 */
package com.DrariRex.Model;

import com.DrariRex.Database.MDBRecord;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccountsModel extends MDBRecord<AccountsModel> {
    @Expose
    @SerializedName("Key")
    public int Key;
    @Expose
    @SerializedName("Value")
    public String Value;

    public AccountsModel(Integer id, String name) {
        this.Key = id;
        this.Value = name;
    }

    public AccountsModel() {
    }
}
