/*
 * Copies a collection of beacons into a new ArrayList and returns it as one Serializable value.
 */
package org.altbeacon.beacon.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.altbeacon.beacon.Beacon;

public class DataSerializer {

    public Serializable getSerializableBeaconList(Collection<Beacon> beacons) {

        Collection<Serializable> serializableBeaconList = new ArrayList<Serializable>();

        for (Iterator<Beacon> beaconIterator = beacons.iterator() ; beaconIterator.hasNext() ; ) {
            Beacon beacon = beaconIterator.next();

            // Adding to a Collection<Serializable> compiles only because Beacon is Serializable;
            // an empty input gives an empty list, and a null one throws.
            serializableBeaconList.add(beacon);
        }

        return (Serializable) serializableBeaconList;
    }
}
