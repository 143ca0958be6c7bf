/*
 * Login and verification response: session Token, Name, Accounts and a version string.
 */
package com.DrariRex.Model;

import java.util.List;

public class LoginModel {
    public String Token;
    public String Name;
    public List<AccountsModel> Accounts;
    public String iHamiVersion;
}
