/*
 * Single-method callback interface that receives a Network2 argument.
 */
package app.control;

public interface DeviceCallback {
  void onDevice(Network2 network);
}
