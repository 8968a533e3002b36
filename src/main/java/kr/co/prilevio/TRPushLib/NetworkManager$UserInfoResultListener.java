package kr.co.prilevio.TRPushLib;

/**
 * Callback carrying the user number, phone number and name.
 */
public interface NetworkManager$UserInfoResultListener {
    public void onUserInfoResult(String strUserNo, String strPhoneNo, String strName);
}
