/*
 * Sends one request body by HTTP POST to the controller's url and passes the reply text to
 * PushNetworkController.handleResponse. Both request and reply use EUC-KR. When the URL is
 * malformed, the exchange throws, or a 200 reply is empty, it builds a substitute JSON reply with
 * res 9999 and the request's func name. It hands that reply to the same handler, so failures
 * arrive through the normal response path.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import kr.co.prilevio.TRPushLib.etc.LogUtility;

final class HttpPostTask implements Runnable
{
	private PushNetworkController owner;
	/**
	 * Copied from the request's func field; empty when the request had none, and in that case no
	 * error reply is produced.
	 */
	private final String funcName;
	private final String requestData;

	HttpPostTask( PushNetworkController controller, String func, String data )
	{
		this.owner = controller;
		this.funcName = func;
		this.requestData = data;
	}

	@Override
	public final void run()
	{
		boolean isException = false;
		String ex_message = "";
		try
		{
			// url is read from the controller when the task runs, not when the task was built.
			URL url = new URL(owner.url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");

			OutputStreamWriter outStream = new OutputStreamWriter(conn.getOutputStream(), "EUC-KR");
			PrintWriter writer = new PrintWriter(outStream);

			LogUtility.common_l(false, "netCon", "requestToBizServer -> requestData:[" + requestData + "]");
			writer.write(requestData);
			writer.flush();

			// getInputStream performs the exchange and throws for an error status,
			// FileNotFoundException for a 404, so those replies reach the catch blocks rather than
			// the code check below.
			InputStreamReader tmp = new InputStreamReader(conn.getInputStream(), "EUC-KR");
			BufferedReader reader = new BufferedReader(tmp);
			StringBuilder builder = new StringBuilder();

			int nResponseCode = conn.getResponseCode();
			LogUtility.common_l(false, "netCon", "requestToBizServer -> nResponseCode:[" + nResponseCode + "]");
			// Any other status that did not throw leaves isException false, so no reply at all
			// reaches the handler.
			if (nResponseCode == HttpURLConnection.HTTP_OK)
			{
				// nResponseCode 200 == "OK"
				String str;
				while ((str = reader.readLine()) != null)
				{
					builder.append(str);
				}
				outStream.close();
				tmp.close();
				LogUtility.common_l(false, "netCon", "requestToBizServer -> responseData:[" + builder.toString() + "]");
				// Lengths 0 and 2 count as no data; a body of {} is two characters long and is
				// treated like an empty one.
				if (builder.toString().length() != 0 && builder.toString().length() != 2) {
					owner.handleResponse(builder.toString());
				} else {
					ex_message = "NO Data";
					isException = true;
				}
			}
		}
		catch (MalformedURLException e)
		{
			LogUtility.common_l(false, "netCon", "requestToBizServer -> MalformedURLException");
			ex_message = "MalformedURLException";
			isException = true;
			e.printStackTrace();
		}
		catch (FileNotFoundException e)
		{
			LogUtility.common_l(false, "netCon", "requestToBizServer -> FileNotFoundException");
			ex_message = "FileNotFoundException";
			isException = true;
			e.printStackTrace();
		}
		catch (IOException e)
		{
			LogUtility.common_l(false, "netCon", "requestToBizServer -> IOException");
			ex_message = "IOException";
			isException = true;
			e.printStackTrace();
		}
		finally
		{
			if(isException)
			{
				if(funcName.length()!=0)
				{
					// The substitute reply carries res as the string 9999, so parseDefaultResponse
					// yields a NetworkResponse whose isOk is false.
					JSONObject jobj = new JSONObject();
					try
					{
						jobj.put("func", funcName);
						jobj.put("res", Integer.toString(9999));
						jobj.put("desc", "Exception발생" + ex_message);

						String jStr = jobj.toString();
						LogUtility.common_l(true, "netCon", "processRequestResponseException -> jStr:[" + jStr + "]");
						LogUtility.common_l(true, "netCon", "Exception 발생 [" + ex_message + "] 재시도해주세요.");
						owner.handleResponse(jStr);
					}
					catch (JSONException e1)
					{
						e1.printStackTrace();
					}
				}
			}
		}
	}
}
