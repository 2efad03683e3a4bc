// Stand-in for the host editor: a request for a region of the source picture.
package ly.img.android.pesdk.backend.operator.rox.models;

import ly.img.android.pesdk.backend.model.chunk.MultiRect;

public class Request implements Requested {
    private MultiRect region;
    private float sourceSample = 1f;
    private boolean previewMode;

    public static Request obtain() {
        return new Request();
    }

    public void setRegion(MultiRect region) {
        this.region = region;
    }

    public void setSourceSample(float sourceSample) {
        this.sourceSample = sourceSample;
    }

    public void setIsPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    @Override
    public MultiRect getRegion() {
        return region;
    }

    @Override
    public float getSourceSample() {
        return sourceSample;
    }

    @Override
    public boolean isPreviewMode() {
        return previewMode;
    }
}
