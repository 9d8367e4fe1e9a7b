/*
 * Searches devices either in the database or in a given in-memory list, and narrows a list to the
 * devices under a location subtree. The in-memory search lowercases the query and matches it as a
 * substring of several device fields. The location filter builds a tree from all locations and
 * keeps devices whose location id appears under the given node.
 */
package com.dalnora.internal.inventory.service;

import com.google.common.collect.FluentIterable;
import com.dalnora.internal.inventory.database.DatabaseEngine;
import com.dalnora.internal.inventory.models.Device;
import com.dalnora.internal.inventory.models.Location;
import com.dalnora.internal.inventory.utils.DeviceUtils;
import com.dalnora.internal.inventory.utils.LocationUtils;
import com.ralbetix.multichildspinner.Tree;

import java.util.ArrayList;
import java.util.List;

public class SearchEngine {

    private DatabaseEngine iDatabaseEngine;

    public SearchEngine(DatabaseEngine databaseEngine) {
        iDatabaseEngine = databaseEngine;
    }

    public List<Device> searchDevices(String query) {
        return iDatabaseEngine.searchForDevices(query);
    }

    public List<Device> searchDevices(String query, List<Device> devices) {
        List<Device> result = new ArrayList<>();

        for (Device device : devices) {
            // Matching devices keep their input order.
            if (isMeetQuery(query, device)) {
                result.add(device);
            }
        }

        return result;
    }

    private boolean isMeetQuery(String query, Device device) {
        // An empty query matches every device, since contains("") is always true.
        String lowerQuery = query.toLowerCase();

        return device.getCode().toLowerCase().contains(lowerQuery) ||
                DeviceUtils.recreateDeviceCode(device.getCode().toLowerCase()).contains(lowerQuery) ||
                device.getNote().toLowerCase().contains(lowerQuery) ||
                device.getName().toLowerCase().contains(lowerQuery) ||
                device.getLocationName().toLowerCase().contains(lowerQuery);
    }

    public List<Device> filterDevicesByLocation(long locationId, List<Device> devices) {
        Tree<Location> locationsTree = LocationUtils.convertToTree(iDatabaseEngine.getAllLocations());
        Tree<Location> resultTree = LocationUtils.getChildren(locationsTree, locationId);

        // Ids come from a depth-first preorder walk that starts at the children of the result
        // tree's root node.
        List<Long> locationIds = FluentIterable.from(resultTree.depthFirstPreOrder(resultTree.getRootNode().getChildren()))
                .transform(node -> node.getData().getId())
                .toList();

        // Devices whose location id is not in the collected list are dropped, and each check is a
        // linear scan of that list.
        return FluentIterable.from(devices).filter(device -> locationIds.contains(device.getLocationId())).toList();
    }
}
