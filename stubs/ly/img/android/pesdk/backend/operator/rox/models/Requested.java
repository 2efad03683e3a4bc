// Stand-in for the host editor: what a render operation is asked to render.
package ly.img.android.pesdk.backend.operator.rox.models;

import ly.img.android.pesdk.backend.model.chunk.MultiRect;

public interface Requested {
    /** The region of the picture, in picture pixels. */
    MultiRect getRegion();

    /** How many picture pixels make one texture pixel. */
    float getSourceSample();

    boolean isPreviewMode();
}
