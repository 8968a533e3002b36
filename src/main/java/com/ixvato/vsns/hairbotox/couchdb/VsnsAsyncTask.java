/*
 * Runs a Command on a background thread and reports the outcome to a ResultListener on the main
 * thread. onPreExecute checks the network first and may show a progress dialog. doInBackground
 * stores any caught failure in the exception field instead of throwing it. onPostExecute closes
 * the dialog and then chooses between success, a toast plus failure, or a silent failure based on
 * that field. The context is cast to Activity in several places, so it must be an Activity
 * whenever those branches run.
 */
package com.ixvato.vsns.hairbotox.couchdb;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ixvato.util.NetworkManager;
import com.ixvato.vsns.hairbotox.R;
import com.ixvato.vsns.hairbotox.activity.base.FragmentActivityBase;
import com.ixvato.vsns.hairbotox.app.VsnsApp;
import com.ixvato.vsns.hairbotox.dialog.ProgressDialog;
import com.ixvato.vsns.hairbotox.messageshandling.MessagesUpdater;
import com.ixvato.vsns.hairbotox.util.FragmentUtil;

import java.io.IOException;

import org.json.JSONException;

public class VsnsAsyncTask <Result> extends AsyncTask<Void, Void, Result> {
    protected Command<Result> command; 
    protected ResultListener<Result> resultListener;
    protected Context context;
    protected boolean showProgressBar = false;
    protected ProgressDialog progressDialog;
    /**
     * Holds the failure caught in doInBackground, which onPostExecute reads afterwards; null means
     * the command finished without a caught exception.
     */
    protected Exception exception;

    public VsnsAsyncTask(Command<Result> command, ResultListener<Result> resultListener,
            Context context, boolean showProgressBar) {
        this.command = command;
        this.resultListener = resultListener;
        this.context = context;
        this.showProgressBar = showProgressBar;
    }
    
    @Override
    protected void onPreExecute() {
        // Without a connection the task is cancelled before doInBackground runs, so onPostExecute
        // is skipped and this class gives the listener no callback at all.
        if(!NetworkManager.hasNetworkConnection(context)) {
            cancel(false);
            Toast.makeText(context, R.string.network_is_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        super.onPreExecute();
        if(showProgressBar) {
            if(context != null) {
                progressDialog = new ProgressDialog(context);
                // The dialog is created but not shown while the activity is finishing, so later
                // code cannot assume it is visible.
                if (!((Activity) context).isFinishing()) {
                    progressDialog.show();
                }
            }
        }
    }
 
    @Override
    protected Result doInBackground(Void... params) {
        // Stays null whenever one of the catches below fires, so a failure always reaches
        // onPostExecute as a null result.
        Result result = null;
        try {
            result = command.execute();
        } catch (JSONException e) {
            exception = e;
            e.printStackTrace();
        } catch (IOException e) {
            exception = e;
            e.printStackTrace();
        } catch (SpikaException e) {
            exception = e;
            e.printStackTrace();
        } catch (NullPointerException e) {
            exception = e;
            e.printStackTrace();
        }
        return result;
    }
 
    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        //화면이 종료 중이 아닐 때만 progressBar 닫기
        if(context != null && showProgressBar && progressDialog != null && 
                progressDialog.isShowing() && !((Activity) context).isFinishing()) {
            progressDialog.dismiss();
        }

        //메시지 조회 시 최상위 fragment가 없으면 화면 갱신 없도록 
        if(command instanceof MessagesUpdater.GetMessages && 
                (!(VsnsApp.getActivity() instanceof FragmentActivityBase) ||
                FragmentUtil.getTopFragmentTag(((FragmentActivityBase) VsnsApp.getActivity())) == null)) {
            // This check runs before the exception handling, so even a successful GetMessages
            // result is dropped here and no toast appears.
            if(resultListener != null) {
                resultListener.onResultsFail();
            }
            return;
        }

        // Only IOException gets its own text, can_not_connect_to_server; every other exception
        // type ends up with an_internal_error_has_occurred.
        String errorMessage = "";
        if(exception != null && context != null && !((Activity) context).isFinishing()) {
            errorMessage = context.getString(R.string.an_internal_error_has_occurred);
            if(exception instanceof IOException) {
                errorMessage = context.getString(R.string.can_not_connect_to_server);
            } else if (exception instanceof JSONException) {
                errorMessage = context.getString(R.string.an_internal_error_has_occurred);
            } else if (exception instanceof NullPointerException) {
                errorMessage = context.getString(R.string.an_internal_error_has_occurred);
            } else if (exception instanceof SpikaException) {
                errorMessage = context.getString(R.string.an_internal_error_has_occurred);
            } else {
                errorMessage = context.getString(R.string.an_internal_error_has_occurred);
            }
            if (context instanceof Activity && ((Activity) context).isFinishing()) {} else {                
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            }
            if(resultListener != null) {
                resultListener.onResultsFail();
            }
        } else if(resultListener != null && exception == null) {
            resultListener.onResultsSucceded(result);
        } else if(resultListener != null) {
            // 화면이 닫히는 중이거나 context 가 없을 때의 실패: 알림 없이 실패만 전한다
            resultListener.onResultsFail();
        }
    }
}
