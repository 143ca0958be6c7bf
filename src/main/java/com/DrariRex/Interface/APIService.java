/*
 * Declares the HTTP endpoints for a Retrofit client: login and verification, invoice request
 * submission, cancellation and status polling, password change, app package download and institute
 * lookup. Each method returns an unexecuted Call, so the caller chooses whether to run it with
 * execute or enqueue. The token from LoginModel is passed back as a query parameter on the
 * invoice, password and download calls.
 */
package com.DrariRex.Interface;

import com.DrariRex.Model.InvoiceModel;
import com.DrariRex.Model.LoginModel;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface APIService {
    /**
     * The password travels as the JSON request body while the other values go in the URL query; a
     * null parity leaves that query parameter out.
     */
    @Headers("content-type: application/json")
    @POST("Application/login")
    Call<LoginModel> LoginCall(@Query("instituteCode") String instituteCode,
                          @Query("customerNumber") String customerNumber,
                          @Body String password,
                          @Query("parity") Integer parity);

    @POST("Application/PostInvoiceRequest")
    Call<InvoiceModel> InvoiceRequestCall(
            @Query("refId") String refId,
            @Query("token") String token,
            @Body InvoiceModel invoiceModel

    );

    /**
     * Form-encoded, so both passwords are sent as fields in the request body rather than in the
     * URL.
     */
    @FormUrlEncoded
    @POST("Application/ChangePassword")
    Call<Boolean> ChangePasswordCall(@Query("token") String token,
                               @Field("oldpassword") String oldpassword,
                               @Field("newpassword") String newpassword);

    @POST("Application/CancelInvoiceRequest")
    Call<Boolean> CancelInvoiceRequestCall(@Query("token") String token,
                                     @Query("invoiceRequestId") int invoiceRequestId);

    /**
     * Returns the raw response body, so the caller reads the bytes itself.
     */
    @GET("Application/LastAPK")
    Call<ResponseBody> LastAPKCall(@Query("token") String token);

    @POST("App/VerificationCode")
    Call<LoginModel> VerificationCodeCall(@Query("instituteId") String instituteId,
                          @Query("accountNumber") String accountNumber,
                          @Body String password,
                          @Query("parity") Integer parity);

    @POST("App/CheckVerification")
    Call<LoginModel> CheckVerificationCall(@Query("instituteId") String instituteId,
                                 @Query("accountNumber") String accountNumber,
                                 @Query("verificationCode") String verificationCode);

    @POST("Application/InvoiceRequestStatus")
    Call<List<InvoiceModel>> InvoiceRequestStatusCall(@Query("token") String token,
                                                      @Body List<Integer> invoiceRequestIds);

    @POST("Application/GetInstituteByCode")
    Call<String> GetInstituteByCode(@Query("Code") String instituteCode);
}
