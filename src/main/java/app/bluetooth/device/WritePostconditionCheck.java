/*
 * Checks a Loader's response after a write and fails the loader when the reply is shorter than two
 * bytes, unsuccessful, or has a nonzero status. It also fails the loader when the last byte
 * differs from expectedDtr, or the byte before it differs from expectedStatus plus
 * expectedData.length.
 */
package app.bluetooth.device;

public final class WritePostconditionCheck implements Loader.LoadListener {
    public final int expectedDtr;
    public final int expectedStatus;
    public final byte[] expectedData;

    @Override
    public final void onLoaded(Loader loader) {
        int dtr = this.expectedDtr;
        int status = this.expectedStatus;
        byte[] expectedData = this.expectedData;
        byte[] response = loader.getResponse();
        // A null response is neither failed nor checked further.
        if (response != null) {
            int len = response.length;
            if (len < 2 || !loader.success || loader.status != 0) {
                loader.fail("write postcondition: len < 2 || !success || status != OK");
            } else if (response[len - 1] != dtr || response[len - 2] != (status + expectedData.length)) {
                loader.fail("write postcondition: DTR/DTR1 mismatch");
            }
        }
    }

    public WritePostconditionCheck(int dtr, int status, byte[] expectedData) {
        this.expectedDtr = dtr;
        this.expectedStatus = status;
        this.expectedData = expectedData;
    }
}
