/*
 * Turns JSON request strings into background POST tasks and routes their JSON replies to
 * NetworkManager callbacks by the reply's func value. sendRequest pulls func from the request,
 * then starts one new thread per call running HttpPostTask, which reads the package-visible url
 * field and calls handleResponse from that thread. handleResponse reads the common func, res and
 * desc fields through parseDefaultResponse. It adds branch-specific string fields for signup,
 * userinfo_old, userinfo_new and gcmreg; any other func is logged and dropped.
 */
package unnamed;

import kr.co.prilevio.TRPushLib.NetworkManager;
import kr.co.prilevio.TRPushLib.etc.LogUtility;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushNetworkController
{
	private NetworkManager networkManager;
	/**
	 * Read by HttpPostTask when each task runs, so a change here affects any task that has not yet
	 * opened its connection.
	 */
	String url = "";
	
    public PushNetworkController(NetworkManager manager, String strUrl)
    {
    	networkManager = manager;
    	url = strUrl;
	}
    
	public void sendRequest(String _json)
	{
		// Stays empty if the request is not valid JSON or has no func; the request is still sent,
		// but a failed exchange then produces no error reply.
		String func = "";
    	try 
    	{
			JSONObject jobj = new JSONObject(_json);
			
			if(jobj.has("func"))
				func = jobj.getString("func");
			
		}
    	catch (JSONException e) 
    	{
			e.printStackTrace();
		}
    	
		Thread thread = new Thread(new HttpPostTask(this, func, _json));
        thread.start();
	}
    /**
     * Runs on the HttpPostTask worker thread, not on the caller of sendRequest, so the
     * NetworkManager callbacks are invoked from that thread too.
     */
    void handleResponse(String _strData)
    {
		LogUtility.common_l(false, "netCon", "responseFromBizServer -> _strData:["+ _strData + "]");
		
    	String func = "";
    	
    	try 
    	{
			JSONObject jobj = new JSONObject(_strData);
			
			if(jobj.has("func"))
				func = jobj.getString("func");
		}
    	catch (JSONException e) 
    	{
			e.printStackTrace();
		}
		
		LogUtility.common_l(false, "netCon", "responseFromBizServer -> func:["+ func + "]");
		
    	// func defaults to empty, so an unparseable reply matches no branch and is only logged.
    	if( func.equals("signup") )
    	{
    		NetworkResponse registerUserData = null;
			try
			{
				registerUserData = PushNetworkController.parseDefaultResponse(new JSONObject(_strData));
				LogUtility.common_l( false, "netCon", "responseRegisterUser -> registerUserData.m_isOK : " + registerUserData.isOk);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			
			// parseDefaultResponse never returns null, so this case arises only when the reply
			// text fails to parse as a JSONObject.
			if( registerUserData == null )
			{
				LogUtility.common_l( false, "netCon", "responseRegisterUser -> registerUserData null!!");
			}
			else
			{
				if( networkManager != null)
					networkManager.responseRegisterUser( registerUserData );
			}
        }
    	else if( func.equals("userinfo_old") )
    	{
    		NetworkResponse registerUserData = null;
    		
			String sIsReg = "";
			String sOnOff = "";
			String sDevID = "";
			String sStatus = "";
			String sUserNo = "";
			
			try
			{
				JSONObject jobj = new JSONObject(_strData);
				
				// Fields are read in order inside one try; if one getString throws, the response
				// object is already set and the callback still fires with the remaining fields
				// left empty.
				registerUserData = PushNetworkController.parseDefaultResponse(jobj);
				
				if(jobj.has("sIsReg")) 
					sIsReg = jobj.getString("sIsReg");
				
				if(jobj.has("sOnOff")) 
					sOnOff = jobj.getString("sOnOff");
				
				if(jobj.has("sDevID")) 
					sDevID = jobj.getString("sDevID");
				
				if(jobj.has("sStatus")) 
					sStatus = jobj.getString("sStatus");
				
				if(jobj.has("sUserNo")) 
					sUserNo = jobj.getString("sUserNo");
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			
			if( registerUserData == null )
			{
				LogUtility.common_l( false, "netCon", "responseGetUserInfo -> registerUserData null!!");
			}
			else
			{
				if( networkManager != null)
					networkManager.responseGetUserInfo_old( registerUserData, sIsReg, sOnOff, sDevID, sStatus, sUserNo );
			}
		}
    	else if( func.equals("userinfo_new") )
    	{
    		NetworkResponse registerUserData = null;
    		
			String sDevID = "";
			String sStatus = "";
			String sPhoneNum = "";
			
			try
			{
				JSONObject jobj = new JSONObject(_strData);
				
				registerUserData = PushNetworkController.parseDefaultResponse(jobj);
				
				if(jobj.has("sStatus")) 
					sStatus = jobj.getString("sStatus");
				
				if(jobj.has("sDevID")) 
					sDevID = jobj.getString("sDevID");
				
				if(jobj.has("sPhoneNum")) 
					sPhoneNum = jobj.getString("sPhoneNum");
				
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			
			if( registerUserData == null )
			{
				LogUtility.common_l( false, "netCon", "responseGetUserInfo -> registerUserData null!!");
			}
			else
			{
				if( networkManager != null)
					networkManager.responseGetUserInfo_new( registerUserData, sDevID, sStatus, sPhoneNum );
			}
		}
    	else if( func.equals("gcmreg") )
    	{
    		NetworkResponse responseRegisterGCM = null;
    		
			String out_result = "";
			String out_regid = "";
			
			try
			{
				JSONObject jobj = new JSONObject(_strData);
				
				responseRegisterGCM = PushNetworkController.parseDefaultResponse(jobj);
				
				if(jobj.has("out_result")) 
					out_result = jobj.getString("out_result");
				    
				if(jobj.has("regId")) 
					out_regid = jobj.getString("regId");
				
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			
			if( responseRegisterGCM == null )
			{
				LogUtility.common_l( false, "netCon", "responseRegisterGCM -> responseRegisterGCM null!!");
			}
			else
			{
				if( networkManager != null)
					networkManager.responseRegisterGCM( responseRegisterGCM, out_result, out_regid );
			}
		}

    }
	/**
	 * Missing keys keep their defaults of empty string and 0, so a reply without res gives isOk
	 * false; if a getter throws, the fields read so far are kept.
	 */
	private static NetworkResponse parseDefaultResponse( JSONObject _jobj )
	{
		String sfunc = "";
		String sDesc = "";
		int ires = 0;
		
		try
        {
			if(_jobj.has("func")) 
				sfunc = _jobj.getString("func");
			
			if(_jobj.has("res")) 
				ires = _jobj.getInt("res");      	
			
			if(_jobj.has("desc")) 
				sDesc = _jobj.getString("desc");
        }
        catch(JSONException e)
        {
        	e.printStackTrace();
        }
    	
		LogUtility.common_l(false, "netCon", "parsingResponseDefaultData -> func:["+ sfunc + "] res:["+ Integer.toString(ires) + "] desc:["+ sDesc + "]");
		
		return new NetworkResponse(sfunc, ires, sDesc);
	}
    
}
