/*
 * Accepts a network only when its grade equals the firmware grade that the stored device reports
 * at the time accept is called.
 */
package app.pages;

import app.core.bluetooth.Device;
import app.control.Network2;

public final class NetworkFilter implements PhotoSetFilter {
   public final Device connector;

   public NetworkFilter(Device connector) {
      this.connector = connector;
   }

   @Override
   public final boolean accept(Network2 network) {
      return network.grade == this.connector.getFirmwareGrade();
   }
}
