/*
 * Builds a Location tree from a flat list whose entries point to their parents by id, extracts
 * subtrees, renders a slash-separated path, and totals unscanned devices per location.
 * convertToTree asks getParentNode for a top location, then puts a synthetic "universe" node above
 * it whose id equals that location's parent id, so the top location links to it as a child.
 * getChildren flattens a subtree and passes it back through convertToTree.
 * measureUnscannedItemsForLocations writes counts into the Location objects held by the given tree
 * and returns that same tree.
 */
package com.dalnora.internal.inventory.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.dalnora.internal.inventory.models.Device;
import com.dalnora.internal.inventory.models.Location;
import com.ralbetix.multichildspinner.Tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class LocationUtils {
    private static final String GLOBAL_PARENT_NAME = "universe";

    private LocationUtils() {
        //avoid initializing
    }

    @NonNull
    public static Tree<Location> convertToTree(@NonNull List<Location> aLocations) {
        // Copies the list so the synthetic root can be appended without changing the caller's
        // list.
        List<Location> locations = new ArrayList<>(aLocations);
        Location rootNode = getParentNode(locations);
        // A null result means every entry's parent id matches another entry's id, or the list is
        // empty; either case throws IllegalArgumentException.
        Preconditions.checkArgument(rootNode != null, "List contains set of invalid values.");
        // The new root takes the top location's parent id as its own id, so the nested loop below
        // finds the top location as one of its successors.
        rootNode = new Location(rootNode.getParentLocationId(), GLOBAL_PARENT_NAME, -1L);
        locations.add(rootNode);

        Tree.Builder<Location> builder = new Tree.Builder<>(rootNode);
        // Quadratic scan: each location collects as successors all other entries whose parent id
        // equals its id, and a leaf is added with an empty collection.
        for(int i=0; i<locations.size(); i++) {
            Location temp = locations.get(i);
            Collection<Location> successors = new ArrayList<>();

            for(int j=0; j<locations.size(); j++) {
                // Skips self, so an entry whose parent id equals its own id is not made its own
                // child.
                if(temp.equals(locations.get(j)))
                    continue;

                if(locations.get(j).getParentLocationId() == temp.getId())
                    successors.add(locations.get(j));
            }

            builder.addSuccessors(temp, successors);
        }

        return builder.build();
    }

    /**
     * Returns all trees children including self
     * */
    @NonNull
    public static Tree<Location> getChildren(@NonNull Tree<Location> aTree, long aLocationId) {
        // Pre-order search from the root for the first node with the requested id; the traversal
        // is copied into a list before it is iterated.
        Iterator<Tree.TreeNode<Location>> iterator = Lists.newArrayList(aTree.depthFirstPreOrder(aTree.getRootNode())).iterator();
        Tree.TreeNode<Location> location = null;
        while (iterator.hasNext()) {
            Tree.TreeNode<Location> candidate = iterator.next();
            if (candidate.getData().getId() == aLocationId) {
                location = candidate;
                break;
            }
        }
        // Flattens the found node's subtree, the node itself included, drops entries with null
        // data or a null or empty name, and rebuilds it so the found node sits under a fresh
        // synthetic root.
        List<Location> locations = FluentIterable.from(aTree.depthFirstPreOrder(location))
                .transform(item -> item.getData())
                .filter(item -> item != null && !Strings.isNullOrEmpty(item.getName()))
                .toList();

        return convertToTree(locations);
    }

    public static String getItemFullPath(Tree<Location> aLocationTree, Location aLocation) {
        StringBuilder localPath = new StringBuilder();
        List<Location> locations = aLocationTree.getNodeFullPath(aLocation);

        for (Location location : locations) {
            // Every element equal to the first path element is left out, and each name gets a
            // trailing slash, so a path A, B, C yields "B/C/" and a one-element path yields an
            // empty string.
            if(!locations.get(0).equals(location)) {
                localPath.append(location.getName()).append("/");
            }
        }

        return localPath.toString();
    }

    @Nullable
    public static Location getParentNode(@NonNull List<Location> aLocations) {
        // Returns the first entry, in list order, whose parent id matches no other entry's id;
        // later entries of that kind are not considered.
        for(int i=0; i<aLocations.size(); i++) {
            boolean isParent = false;

            for(int j=0; j<aLocations.size(); j++) {
                if(aLocations.get(i).equals(aLocations.get(j)))
                    continue;

                if(aLocations.get(i).getParentLocationId() == aLocations.get(j).getId()) {
                    isParent = true;
                    break;
                }
            }

            if(!isParent)
                return aLocations.get(i);
        }

        return null;
    }

    public static Tree<Location> measureUnscannedItemsForLocations(@NonNull Tree<Location> aLocations, @NonNull List<Device> aUnscannedDevices) {
        // Works on a copy so that matched devices can be removed without touching the caller's
        // list, which shortens the scan for later nodes.
        List<Device> temp = new ArrayList<>(aUnscannedDevices);
        Iterator<Tree.TreeNode<Location>> iterator = aLocations.depthFirstPreOrder(aLocations.getRootNode()).iterator();
        while(iterator.hasNext()) {
            Tree.TreeNode<Location> locTemp = iterator.next();
            // The count is reset first, so repeated calls do not build on totals from an earlier
            // run.
            locTemp.getData().setUnscannedCount(0);

            for(int i=0; i<temp.size(); i++) {
                if(temp.get(i).getLocationId() == locTemp.getData().getId()) {
                    locTemp.getData().setUnscannedCount(locTemp.getData().getUnscannedCount() + 1);
                    // The i-- keeps the index on the element shifted into the removed slot, so
                    // adjacent devices with the same location are both counted.
                    temp.remove(i--);
                }
            }

        }

        // Runs once every node holds its direct count, and rolls descendant counts up into each
        // ancestor.
        measureEvery(aLocations.getRootNode(), aLocations.getRootNode().getChildren());

        return aLocations;
    }

    /**
     * Post-order: children are totalled before their counts are added to aRoot, so if B (3
     * devices) sits under A (2) under a root (0), B stays 3, A becomes 5 and the root 5.
     * aLocationTrees is iterated twice, so it must be re-iterable.
     */
    private static void measureEvery(Tree.TreeNode<Location> aRoot, Iterable<Tree.TreeNode<Location>> aLocationTrees) {

        for(Tree.TreeNode<Location> temp: aLocationTrees) {
            measureEvery(temp, temp.getChildren());
        }

        for(Tree.TreeNode<Location> temp: aLocationTrees) {
            aRoot.getData().setUnscannedCount(aRoot.getData().getUnscannedCount() + temp.getData().getUnscannedCount());
        }

    }

}
