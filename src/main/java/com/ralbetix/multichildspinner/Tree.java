/*
 * Holds a rooted tree of data values built through Builder, and exposes Guava Traverser walks over
 * its nodes together with depth and root-to-node path lookups. Builder collects parent-to-children
 * lists in any order. On build, it repeatedly attaches each list under the first node, in
 * pre-order, whose data equals the parent, and re-queues lists whose parent is not yet in the
 * tree. elementDepth compares nodes by reference, since TreeNode keeps Object equality.
 * getNodeFullPath and the builder match nodes by equals on their data.
 */
package com.ralbetix.multichildspinner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;
import com.google.common.graph.Traverser;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tree<T> {
    /**
     * Created with forTree over getChildren, so every walk visits children in their list order.
     */
    private Traverser<TreeNode<T>> iTraverser;
    private TreeNode<T> iRootNode;

    private Tree(final Traverser<TreeNode<T>> traverser, final TreeNode<T> rootNode) {
        this.iTraverser = traverser;
        this.iRootNode = rootNode;
    }

    public TreeNode<T> getRootNode() {
        return iRootNode;
    }

    public Iterable<TreeNode<T>> breadthFirst(final TreeNode<T> root) {
        return iTraverser.breadthFirst(root);
    }

    public Iterable<TreeNode<T>> breadthFirst(Iterable<? extends TreeNode<T>> startNodes) {
        return iTraverser.breadthFirst(startNodes);
    }

    public Iterable<TreeNode<T>> depthFirstPreOrder(final TreeNode<T> root) {
        return iTraverser.depthFirstPreOrder(root);
    }

    public Iterable<TreeNode<T>> depthFirstPreOrder(Iterable<? extends TreeNode<T>> startNodes) {
        return iTraverser.depthFirstPreOrder(startNodes);
    }

    public Iterable<TreeNode<T>> depthFirstPostOrder(final TreeNode<T> root) {
        return iTraverser.depthFirstPostOrder(root);
    }

    public Iterable<TreeNode<T>> depthFirstPostOrder(Iterable<? extends TreeNode<T>> startNodes) {
        return iTraverser.depthFirstPostOrder(startNodes);
    }


    /**
     * Example: the root gives 0, its children 1, and their children 2; a node outside the tree
     * also gives 0.
     */
    public int elementDepth(final TreeNode<T> node) {
        return depth(iRootNode, node, 0);
    }


    public List<T> getNodeFullPath(final T data) {
        List<T> fullPath = new ArrayList<>();
        // Finds the first pre-order node with equal data; get() throws IllegalStateException when
        // no such node exists.
        parsePath(FluentIterable.from(depthFirstPreOrder(iRootNode))
                .firstMatch(input -> input.iData.equals(data)).get(), iRootNode, fullPath);
        return fullPath;
    }


    private int depth(final TreeNode<T> root, final TreeNode<T> element,
                      int currentLevel) {
        // Children are searched before the node itself, and the first nonzero depth is passed
        // straight up. A match at the root returns currentLevel 0, which callers cannot tell apart
        // from "not found".
        for (TreeNode<T> c : root.getChildren()) {
            int depth = depth(c, element, currentLevel + 1);
            if (depth != 0) {
                return depth;
            }
        }
        if (root.equals(element))
            return currentLevel;

        return 0;
    }

    /**
     * Returns the list once the target's data is reached, or null when the target is not in this subtree.
     */
    private List<T> parsePath(final TreeNode<T> target,
                              final TreeNode<T> current, List<T> nodes) {

        // Builds the path by appending each visited node and pruning failed branches. Example:
        // root R with children A(B) and C, target C: the list grows to R, A, B; B is pruned, then
        // A is pruned, then C is added and matches, giving [R, C].
        nodes.add(current.iData);
        if (target.iData.equals(current.iData)) {
            return nodes;
        }

        for (TreeNode<T> c : current.getChildren()) {
            List<T> parsedNodes = parsePath(target, c, nodes);

            if (parsedNodes != null) {
                return parsedNodes;
            } else {
                // The failed child's own data is still in the list at this point; its descendants
                // were already pruned in the deeper calls.
                deleteIncorrectPath(c, nodes);
            }

        }
        return null;
    }

    private void deleteIncorrectPath(TreeNode<T> child, List<T> list) {

        // list.remove(Object) drops only the first entry equal to the data.
        list.remove(child.iData);
        for (TreeNode<T> c : child.getChildren()) {
            deleteIncorrectPath(c, list);
        }
    }

    public static class Builder<T> {
        /**
         * Maps parent data to its children; calling addSuccessors again with the same parent
         * replaces the earlier list.
         */
        private final Map<T, Iterable<T>> iNodes = new HashMap<>();
        private final T iRoot;
        private final TreeNode<T> iRootNode;

        public Builder(@NonNull T root) {
            this.iRoot = root;
            iRootNode = new TreeNode<>(this.iRoot);
        }

        public Builder<T> addSuccessors(@NonNull T data, @NonNull Iterable<T> children) {
            iNodes.put(data, children);
            return this;
        }

        @NonNull
        public Tree<T> build() {

            // HashMap key order is unspecified, so a child's list may come up before its parent
            // has been attached.
            final Deque<T> deque = Queues.newArrayDeque(iNodes.keySet());
            T node;
            while ((node = deque.pollFirst()) != null) {
                // Sent to the back of the deque to retry once other lists have attached its
                // parent.
                if (!addChildrenToNode(node, iNodes.get(node))) {
                    deque.addLast(node);
                }
            }
            final Traverser<TreeNode<T>> traverser = Traverser.forTree(TreeNode::getChildren);
            return new Tree<>(traverser, iRootNode);
        }

        private boolean addChildrenToNode(@NonNull T data, @NonNull Iterable<T> children) {
            final TreeNode<T> root = findRootNodeWithData(iRootNode, data);
            if (root == null) {
                return false;
            }

            final ImmutableList<TreeNode<T>> list =
                    FluentIterable.from(children)
                            .transform(input -> new TreeNode<>(input))
                            .toList();

            // Works because getChildren returns the node's live list.
            root.getChildren().addAll(list);
            return true;
        }

        @Nullable
        private TreeNode<T> findRootNodeWithData(@NonNull TreeNode<T> root, @NonNull T data) {
            // Objects.equal also treats two nulls as equal.
            if (Objects.equal(root.iData, data)) {
                return root;
            } else {
                for (TreeNode<T> c : root.getChildren()) {
                    TreeNode<T> result = findRootNodeWithData(c, data);
                    if (result != null) {
                        return result;
                    }
                }
            }
            return null;
        }

    }

    public static class TreeNode<T> {
        /**
         * Handed out directly by getChildren; the builder fills it through that reference.
         */
        private final List<TreeNode<T>> iChildren = Lists.newArrayList();
        private final T iData;

        private TreeNode(T data) {
            this.iData = data;
        }

        public T getData() {
            return iData;
        }

        @NonNull
        public List<TreeNode<T>> getChildren() {
            return iChildren;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("data", iData)
                    .addValue(iChildren).toString();
        }
    }
}
