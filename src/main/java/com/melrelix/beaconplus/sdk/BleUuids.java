/*
 * Holds the UUIDs of the beacon's slot configuration service and its characteristics as UUID
 * constants. Each alias in the second group is assigned from a constant in the first group, so
 * both names hold the very same UUID object and compare equal by equals and ==.
 */
package com.melrelix.beaconplus.sdk;

import java.util.UUID;

/**
 * Slot configuration service of the beacon. The writes of MTConnectionHandler and the reads of
 * ConnectService name the same characteristics under two names.
 */
public class BleUuids {
    public static final UUID CONFIG_SERVICE_UUID = UUID.fromString("d5ac0100-6f2b-4c1e-9a53-3b8e10c4a7f2");
    public static final UUID FEATURE_CHARACTERISTIC_UUID = UUID.fromString("d5ac0101-6f2b-4c1e-9a53-3b8e10c4a7f2");
    public static final UUID ACTIVE_SLOT_CHARACTERISTIC_UUID = UUID.fromString("d5ac0102-6f2b-4c1e-9a53-3b8e10c4a7f2");
    public static final UUID SLOT_INTERVAL_CHARACTERISTIC_UUID = UUID.fromString("d5ac0103-6f2b-4c1e-9a53-3b8e10c4a7f2");
    public static final UUID SLOT_RADIO_TX_POWER_CHARACTERISTIC_UUID = UUID.fromString("d5ac0104-6f2b-4c1e-9a53-3b8e10c4a7f2");
    public static final UUID SLOT_ADVERTISED_TX_POWER_CHARACTERISTIC_UUID = UUID.fromString("d5ac0105-6f2b-4c1e-9a53-3b8e10c4a7f2");
    public static final UUID SLOT_DATA_CHARACTERISTIC_UUID = UUID.fromString("d5ac0106-6f2b-4c1e-9a53-3b8e10c4a7f2");
    public static final UUID FACTORY_RESET_CHARACTERISTIC_UUID = UUID.fromString("d5ac0107-6f2b-4c1e-9a53-3b8e10c4a7f2");

    /**
     * Aliases are copied from the first group, so a change to a first-group UUID carries over to
     * its alias as well.
     */
    public static final UUID ACTIVE_SLOT_UUID = ACTIVE_SLOT_CHARACTERISTIC_UUID;
    public static final UUID ADV_INTERVAL_UUID = SLOT_INTERVAL_CHARACTERISTIC_UUID;
    public static final UUID RADIO_TX_POWER_UUID = SLOT_RADIO_TX_POWER_CHARACTERISTIC_UUID;
    public static final UUID ADV_TX_POWER_UUID = SLOT_ADVERTISED_TX_POWER_CHARACTERISTIC_UUID;
    public static final UUID ADV_SLOT_DATA_UUID = SLOT_DATA_CHARACTERISTIC_UUID;
    public static final UUID FACTORY_RESET_UUID = FACTORY_RESET_CHARACTERISTIC_UUID;
}
