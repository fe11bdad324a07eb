/*
 * The four states an unpair reports to its listener.
 */
package app.bluetooth.device;

/**
* Pairing state enumeration.
*/
public enum UnpairState
{
	UnpairStateNone,
	UnpairStateStarting,
	UnpairStateSucceeded,
	UnpairStateFailed
}
