/*
 * Each insert wraps the object with its envelope in an Entry. A query walks the JTS quadtree,
 * which yields every entry of the nodes it crosses, and filters them by a true envelope
 * intersection before passing each object to the visitor. Objects cannot be removed, and an object
 * inserted twice is visited twice.
 */
package com.fenvelin.libs.geometry.index.quadtree;

import com.fenvelin.libs.geometry.index.ObjectVisitor;
import com.fenvelin.libs.maps.BBOX;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.ItemVisitor;
import com.vividsolutions.jts.index.quadtree.Quadtree;

/**
 * Spatial index of objects by their bounding box, on JTS's Quadtree. A query visits exactly the
 * objects whose box intersects the query box.
 */
public class QuadTree {

    /**
     * Holds Entry items, never the bare objects, so queries can recheck each box.
     */
    private final Quadtree mIndex = new Quadtree();

    /**
     * Indexes the object under its box.
     */
    public void insert(BBOX bbox, Object object) {
        Envelope envelope = toEnvelope(bbox);
        mIndex.insert(envelope, new Entry(envelope, object));
    }

    /**
     * Visits the objects whose box intersects the given box.
     */
    public void query(BBOX bbox, final ObjectVisitor visitor) {
        final Envelope search = toEnvelope(bbox);
        mIndex.query(search, new ItemVisitor() {
            @Override
            public void visitItem(Object item) {
                // The quadtree gives the candidates of the nodes it crosses; only real
                // intersections are kept.
                Entry entry = (Entry) item;
                // Boxes that touch only on an edge or a corner count as intersecting, e.g. x
                // ranges [0,1] and [1,2].
                if (entry.envelope.intersects(search)) {
                    visitor.visitObject(entry.object);
                }
            }
        });
    }

    private static Envelope toEnvelope(BBOX bbox) {
        // Envelope orders each pair of bounds itself.
        return new Envelope(bbox.xmin, bbox.xmax, bbox.ymin, bbox.ymax);
    }

    /**
     * Pairs an object with its envelope, built once at insert and reused by every query.
     */
    private static final class Entry {
        final Envelope envelope;
        final Object object;

        Entry(Envelope envelope, Object object) {
            this.envelope = envelope;
            this.object = object;
        }
    }
}
