/*
 * Checks the state the app is in when a test starts. The stored server address is the default, and
 * the InvoiceModel table has _id first with its field columns after it. An AccountsModel row can
 * be saved and read back by Key. LoginActivity shows its customer-number field and confirm button.
 */
package com.DrariRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.DrariRex.Database.MDB;
import com.DrariRex.Model.AccountsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startCreatesTablesStoresServerAddressAndShowsLogin() {
        SharedVariables sharedVariables = SharedVariables.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(sharedVariables.defaultServerAddress, sharedVariables.getString(sharedVariables.serverAddress));

        SQLiteDatabase db = MDB.DB.getReadableDatabase();
        Cursor c = db.rawQuery("select * from InvoiceModel", null);
        assertEquals("_id", c.getColumnName(0));
        // An index above 0 shows that the column exists and comes after _id, since getColumnIndex
        // gives -1 for a missing column.
        assertTrue(c.getColumnIndex("InvoiceRequestId") > 0 && c.getColumnIndex("Signature") > 0 && c.getColumnIndex("Ack") > 0);
        c.close();

        AccountsModel account = new AccountsModel(7, "حساب");
        // A result of 1 or more is taken as a stored row.
        assertTrue(account.save() >= 1);
        List<AccountsModel> accounts = new AccountsModel().list("Key=?", "7");
        assertEquals("حساب", accounts.get(0).Value);

        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertNotNull((EditText) activity.findViewById(R.id.edt_customer_number));
        assertNotNull(activity.findViewById(R.id.btn_confirm));
    }
}
