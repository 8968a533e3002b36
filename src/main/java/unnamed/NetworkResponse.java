/*
 * Records only whether a response's res code equals 200, dropping func and desc.
 */
package unnamed;

public final class NetworkResponse {

    public boolean isOk;

    public NetworkResponse(String _func, int _res, String _desc)
    {
    	if (_res == 200 )
    		isOk = true;
    	else
    		isOk = false;
    }
    
	public NetworkResponse()
	{
	}
	
}
