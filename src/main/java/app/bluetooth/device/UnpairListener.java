package app.bluetooth.device;

/**
* Listener interface for unpair operations.
*/
public interface UnpairListener
{
	/**
	* Executed when unpair state is changed.
	* 
	* @param state New state.
	*/
	void onUnpairState(UnpairState state);
}
