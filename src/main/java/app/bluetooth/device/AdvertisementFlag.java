/*
 * Bit values for a device advertisement byte: the top two bits (mask 192) select a mode, and the
 * low four bits (mask 15) carry a unit state. Each constant keeps its number in value, and some
 * are built from earlier constants.
 */
package app.bluetooth.device;

public enum AdvertisementFlag
{
	ADV_MODE_ID_MASK(192),
	ADV_MODE_ID_UNIT_CONDITION(128),
	/**
	 * Shares the value 192 with ADV_MODE_ID_MASK, so a lookup from a value to a constant cannot
	 * tell the two apart.
	 */
	ADV_MODE_ID_UNIT_TEST(ADV_MODE_ID_MASK.value),
	ADV_MODE_ID_RFU(64),
	ADV_UNIT_INFO_BIT_1(16),
	ADV_UNIT_INFO_BIT_2(32),
	ADV_UNIT_STATE_MASK(15),
	/**
	 * 15 | 192 = 207, so both the state bits and the mode bits are kept.
	 */
	ADV_UNIT_ALL_DATA_MASK(ADV_UNIT_STATE_MASK.value | ADV_MODE_ID_MASK.value),
	ADV_UNIT_NOT_READY_BIT(4),
	ADV_UNIT_OK_STATUS(0),
	ADV_UNIT_OVERHEATED(1),
	ADV_UNIT_BALLAST_FAILURE(2),
	ADV_UNIT_DRIVER_FAILURE(3),
	ADV_UNIT_CURRENT_LIMIT(9),
	ADV_UNIT_SHORT_CIRCUIT(10),
	ADV_UNIT_OPEN_CIRCUIT(11),
	/**
	 * With bit 4 set, these four states take the values 4, 5, 6 and 7.
	 */
	ADV_UNIT_CONTROL_IO_FAILURE(ADV_UNIT_NOT_READY_BIT.value),
	ADV_UNIT_INCOMPATIBLE_HW(ADV_UNIT_NOT_READY_BIT.value | 0x1),
	ADV_UNIT_MISSING_DRIVER(ADV_UNIT_NOT_READY_BIT.value | 0x2),
	ADV_UNIT_STARTUP_STATE(ADV_UNIT_NOT_READY_BIT.value | 0x3),
	ADV_UNIT_UNDEFINED(256);
	
	public final int value;
	
	AdvertisementFlag(final int value) {
		this.value = value;
	}
}
