package kr.co.prilevio.TRPushLib;

public interface NetworkManager$GCMResultListener {
    public void onSuccess(String strRegGcm);
    public void onFail();
}
