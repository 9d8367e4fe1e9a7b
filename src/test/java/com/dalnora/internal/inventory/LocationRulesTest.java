/*
 * Exercises LocationUtils and MultiChildAdapter on in-memory Location objects, with no database or
 * import involved. convertToTree builds a Tree that hangs top-level locations under a root whose
 * data has id 0. Paths, spinner rows, subtrees and unscanned counts are all read from that tree.
 * The five constants form Building > Floor 1 > Room 101 and Building > Annex, plus Warehouse at
 * the top.
 */
package com.dalnora.internal.inventory;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalnora.internal.inventory.models.Device;
import com.dalnora.internal.inventory.models.Location;
import com.dalnora.internal.inventory.utils.LocationUtils;
import com.ralbetix.multichildspinner.MultiChildAdapter;
import com.ralbetix.multichildspinner.Tree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The location tree behind the location spinners, the device paths and the location filter, and
 * the counts of unscanned devices it carries.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {

    /**
     * The third argument is the parent id, and 0 marks a top-level location.
     */
    private static final Location BUILDING = new Location(1, "Building", 0);
    private static final Location FLOOR = new Location(2, "Floor 1", 1);
    private static final Location ROOM = new Location(3, "Room 101", 2);
    private static final Location WAREHOUSE = new Location(4, "Warehouse", 0);
    /**
     * Annex is a second child of Building, so in preorder it comes after the whole Floor 1 branch.
     */
    private static final Location ANNEX = new Location(5, "Annex", 1);

    /**
     * Children listed before their parents still hang under them; top-level locations hang under
     * the virtual root; paths, spinner order, indents and the subtree of a location follow.
     */
    @Test
    public void treeGivesPathsSpinnerRowsAndSubtrees() {
        // The list is out of order, with Room 101 before its parent and grandparent, to show that
        // the tree does not depend on input order.
        Tree<Location> tree = LocationUtils.convertToTree(List.of(ROOM, FLOOR, BUILDING, WAREHOUSE, ANNEX));

        // The virtual root's data has id 0, the same value that top-level locations carry as their
        // parent id.
        assertEquals(0, tree.getRootNode().getData().getId());
        // A path joins the names from the top down to the location, each followed by a slash, and
        // leaves out the root.
        assertEquals("Building/Floor 1/Room 101/", LocationUtils.getItemFullPath(tree, ROOM));
        assertEquals("Warehouse/", LocationUtils.getItemFullPath(tree, WAREHOUSE));

        // The flag is false here. The counting test builds the adapter with true and expects the
        // count to be shown.
        MultiChildAdapter<Location> adapter = new MultiChildAdapter<>(tree, false);
        List<String> rows = new ArrayList<>();
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getDropDownView(i, null, parent);
            rows.add(((TextView) row.findViewById(R.id.text_item)).getText().toString());
        }
        // Rows follow a depth-first preorder without the root. Floor 1 and Room 101 get the same
        // |- prefix, although they sit at different depths.
        assertEquals(List.of("Building", "|-Floor 1", "|-Room 101", "|-Annex", "Warehouse"), rows);
        // Positions count rows without the root: Building is 0, Floor 1 is 1 and Room 101 is 2.
        assertEquals(2, adapter.getPositionOfItem(ROOM));
        assertEquals(ROOM, adapter.getItem(2).getData());
        // getView, the closed spinner, shows the full path of the chosen item instead of its
        // indented name.
        View selected = adapter.getView(2, null, parent);
        assertEquals("Building/Floor 1/Room 101/", ((TextView) selected.findViewById(R.id.text_item)).getText().toString());

        // A subtree lists the location itself, then its descendants in preorder, so Building's
        // subtree has Annex after the Floor 1 branch.
        assertEquals(List.of("Floor 1", "Room 101"), subtree(tree, FLOOR));
        assertEquals(List.of("Building", "Floor 1", "Room 101", "Annex"), subtree(tree, BUILDING));
    }

    /**
     * A location counts its own unscanned devices and those of every location under it; counting
     * again starts from zero; a device of an unknown location counts nowhere.
     */
    @Test
    public void unscannedCountsAddUpTheSubtree() {
        // Here the list comes parents first, to count over the same shape that the first test
        // built from shuffled input.
        Tree<Location> tree = LocationUtils.convertToTree(List.of(BUILDING, FLOOR, ROOM, WAREHOUSE, ANNEX));
        // Device 5 points at id 99, which is not in the tree.
        List<Device> unscanned = List.of(device("1", ROOM), device("2", ROOM), device("3", FLOOR),
                device("4", WAREHOUSE), device("5", new Location(99, "Gone", 0)));

        // Counting twice with the same list checks that counts are reset, not added to. Otherwise
        // Room 101 would read 4 instead of 2.
        LocationUtils.measureUnscannedItemsForLocations(tree, unscanned);
        LocationUtils.measureUnscannedItemsForLocations(tree, unscanned);

        List<String> counts = new ArrayList<>();
        for (Tree.TreeNode<Location> node : tree.depthFirstPreOrder(tree.getRootNode())) {
            counts.add(node.getData().getName() + "=" + node.getData().getUnscannedCount());
        }
        // Traced: Room 101 has 2. Floor 1 adds its own 1 for 3. Building adds Floor 1's 3 and
        // Annex's 0 for 3. Warehouse has 1. The root, named universe, sums 3 and 1 for 4. The
        // device in Gone adds nothing.
        assertEquals(List.of("universe=4", "Building=3", "Floor 1=3", "Room 101=2", "Annex=0", "Warehouse=1"), counts);

        MultiChildAdapter<Location> adapter = new MultiChildAdapter<>(tree, true);
        // Row 0 is Building, and with counting on, its row shows 3.
        View row = adapter.getDropDownView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        TextView count = row.findViewById(R.id.unscanned_count_text);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("3", count.getText().toString());
    }

    /**
     * Builds a device with just a code, a name made from that code, and a location, which is all
     * the counting needs.
     */
    private static Device device(String code, Location location) {
        return new Device.Builder(code, "Device " + code).setLocation(location).build();
    }

    /**
     * The names the location filter keeps for a location: itself and everything under it.
     */
    private static List<String> subtree(Tree<Location> tree, Location location) {
        // The returned tree's root sits above the location, so walking from the root's children
        // lists the location itself first.
        Tree<Location> subtree = LocationUtils.getChildren(tree, location.getId());
        List<String> names = new ArrayList<>();
        for (Tree.TreeNode<Location> node : subtree.depthFirstPreOrder(subtree.getRootNode().getChildren())) {
            names.add(node.getData().getName());
        }
        return names;
    }
}
