package app.bluetooth.device;

/**
* Listener that receives a device request.
*/
public interface ResultListener
{
	/**
	* Receives a request.
	* 
	* @param request Request.
	*/
	void onResult(DeviceAction request);
}
