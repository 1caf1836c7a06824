/*
 * Builds a span tree for one trace and works out the trace's start and end from it. fromSpans
 * links each span to its parent by id and holds back children whose parent has not been seen yet.
 * Leftover groups then become roots, and an orphan group of two or more is wrapped under a
 * synthetic parent span. The constructor picks the nodes that set the trace window and fills
 * startTime and endTime, which the timestamp and elapsed getters turn into microseconds. Children
 * lists are sorted lazily by sortNodes: root spans first, then by start timestamp.
 */
package com.veldevel.ocp.analyze.service.trace;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class Trace {
    private final String traceId;
    private final List<Node> rootNodes;
    private Instant startTime;
    private Instant endTime;

    public static class Node {
        private final Span span;
        private final List<Node> children = new ArrayList<>();
        /**
         * Shows whether children is in sortNodes order; each add clears it, and the next
         * getChildren sorts once, so repeated reads do not sort again.
         */
        private boolean sorted = true;

        public Node(Span span) {
            this.span = span;
        }

        public Span getSpan() {
            return span;
        }

        public List<Node> getChildren() {
            if (!sorted) {
                sortNodes(children);
                sorted = true;
            }
            return children;
        }

        public void addChild(Node node) {
            children.add(node);
            sorted = false;
        }

        public void addChildren(List<Node> nodes) {
            children.addAll(nodes);
            sorted = false;
        }

        @Override
        public String toString() {
            return "Node{" +
                    "span=" + span +
                    ", children=" + children +
                    '}';
        }
    }
    
    public Trace(String traceId, List<Node> rootNodes) {
        this.traceId = traceId;
        this.rootNodes = rootNodes;
        if (rootNodes.isEmpty()) {
            throw new IllegalArgumentException("root nodes is empty");
        }
        // Must run after rootNodes is assigned, since it reads that field.
        setTraceTimestamp();
    }

    private void setTraceTimestamp() {
        if (rootNodes.size() <= 0) {
            return;
        }
        List<Node> nodes = new ArrayList<>();
        for (Node node : rootNodes) {
            Span span = node.getSpan();
            // Only nodes whose span is flagged root are gathered; unflagged roots, such as lone
            // orphans or synthetic parents, count only when no flagged root exists.
            if (span.isRoot()) {
                if (span.getStartTime() != null && span.getEndTime() != null) {
                    nodes.add(node);
                } else {
                    /* root span without complete times: use its children as well */
                    nodes.add(node);
                    // Reads the children field directly, so the lazy sort is not triggered; order
                    // does not matter for a min/max.
                    nodes.addAll(node.children);
                }
            }
        }
        if (nodes.isEmpty()) {
            setTraceTimestampByNodes(rootNodes);
        } else {
            setTraceTimestampByNodes(nodes);
        }
    }

    private void setTraceTimestampByNodes(List<Node> nodes) {
        if (nodes.isEmpty()) {
            return;
        }
        // A single node's times are copied as they are, even if the span is async or a time is
        // null, unlike the loop below.
        if (nodes.size() == 1) {
            startTime = nodes.get(0).getSpan().getStartTime();
            endTime = nodes.get(0).getSpan().getEndTime();
            return;
        }
        // Timestamps are in microseconds. Async spans are skipped, and a span without a start time
        // does not count for the start. If every span is async, the sentinels survive and the
        // times stay null.
        long traceStartTimestamp = Long.MAX_VALUE;
        long traceEndTimestamp = 0;
        // Example: non-async spans covering 100 to 400 and 250 to 300 microseconds give start 100
        // and end 400.
        for (Node node : nodes) {
            if (node.getSpan().isAsync()) {
                continue;
            }
            if (node.span.getStartTime() != null && node.span.getStartTimestamp() < traceStartTimestamp) {
                traceStartTimestamp = node.span.getStartTimestamp();
            }
            if (node.span.getEndTimestamp() > traceEndTimestamp) {
                traceEndTimestamp = node.span.getEndTimestamp();
            }
        }


        if (traceStartTimestamp != Long.MAX_VALUE) {
            startTime = Span.instantFromTimestampUs(traceStartTimestamp);
        }
        if (traceEndTimestamp != 0) {
            endTime = Span.instantFromTimestampUs(traceEndTimestamp);
        }
    }

    public String getTraceId() {
        return traceId;
    }

    public List<Node> getRootNodes() {
        return rootNodes;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public Instant getEndTime() {
        return endTime;
    }

    public long getStartTimestamp() {
        if (startTime == null) {
            return 0;
        }
        // Converts to epoch microseconds and drops sub-microsecond nanos; e.g. 1.5 s after the
        // epoch gives 1 * 1_000_000 + 500_000_000 / 1000 = 1_500_000. A null time gives 0.
        return startTime.getEpochSecond() * 1000_000 + startTime.getNano() / 1000;
    }

    public long getEndTimestamp() {
        if (endTime == null) {
            return 0;
        }
        return endTime.getEpochSecond() * 1000_000 + endTime.getNano() / 1000;
    }

    public long getElapsedUs() {
        if (startTime == null || endTime == null) {
            return 0;
        }
        // Truncates to whole microseconds; the result is negative if endTime comes before
        // startTime.
        return Duration.between(startTime, endTime).toNanos() / 1000;
    }

    /**
     * Throws on an empty collection or on spans with differing trace ids. Spans may come in any
     * order: a child seen before its parent waits in pending until the parent arrives.
     */
    public static Trace fromSpans(Collection<Span> spans) {
        /* spanId -> Node */
        HashMap<String, Node> holder = new HashMap<>();
        /* parentId -> List<children node> */
        HashMap<String, List<Node>> pending = new HashMap<>();

        if (spans.isEmpty()) {
            throw new IllegalArgumentException("empty spans");
        }
        String traceId = null;
        for (Span span : spans) {
            if (traceId == null) {
                traceId = span.getTraceId();
            } else if (!traceId.equals(span.getTraceId())) {
                throw new IllegalArgumentException("different trace id");
            }
            Node node = new Node(span);
            // A later span with the same id replaces the earlier one here, so children arriving
            // afterward attach to the later node.
            holder.put(span.getSpanId(), node);
            String parentId = span.getParentId();
            if (span.isRoot()) {
                /* a root span may still carry a parentId; always treat it as a root */
                parentId = null;
            }
            if (parentId != null) {
                Node parent = holder.get(parentId);
                if (parent == null) {
                    pending.computeIfAbsent(parentId, k -> new ArrayList<>()).add(node);
                } else {
                    parent.addChild(node);
                }
            } else {
                // The empty key gathers every root-flagged or parentless span.
                pending.computeIfAbsent("", k -> new ArrayList<>()).add(node);
            }

            // Attaches children that arrived before this span; anything still in pending after the
            // loop has no parent among the given spans.
            List<Node> pendingChildren = pending.remove(span.getSpanId());
            if (pendingChildren != null) {
                node.addChildren(pendingChildren);
            }
        }

        List<Node> roots = new ArrayList<>();
        String finalTraceId = traceId;
        pending.forEach((parentId, nodes) -> {
            // A lone orphan becomes a root itself, with no synthetic parent.
            if (nodes.size() <= 1) {
                roots.addAll(nodes);
            } else {
                sortNodes(nodes);
                if (parentId.equals("")) {
                    /* select all nodes as root */
                    roots.addAll(nodes);
                    return;
                }
                /* construct fakeNode */
                long fakeStartTime = nodes.get(0).getSpan().getStartTimestamp();
                long fakeEndTime = nodes.stream().map(n -> n.getSpan().getEndTimestamp()).reduce(fakeStartTime, Math::max);
                Span fakeSpan = new Span().traceId(finalTraceId).spanId(parentId)
                        .parentId("missing" + parentId).kind("missing").async(false).startTimestamp(fakeStartTime).endTimestamp(fakeEndTime);

                Node fake = new Node(fakeSpan);
                fake.addChildren(nodes);
                roots.add(fake);
            }
        });
        // Unflagged spans whose parent ids form a cycle all end up as children, leaving roots
        // empty, and the constructor then throws.
        sortNodes(roots);
        return new Trace(traceId, roots);
    }

    private static void sortNodes(List<Node> nodes) {
        // false sorts before true, so root-flagged spans come first, then ascending start
        // timestamp; ties keep their prior order because List.sort is stable.
        Comparator<Node> comparator = Comparator.comparing(node -> !node.getSpan().isRoot());
        comparator = comparator.thenComparingLong(n -> n.getSpan().getStartTimestamp());
        nodes.sort(comparator);
    }

    @Override
    public String toString() {
        return "Trace{" +
                "traceId='" + traceId + '\'' +
                ", rootSpans=" + rootNodes +
                '}';
    }
}
