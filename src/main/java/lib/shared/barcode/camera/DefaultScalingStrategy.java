/*
 * Ranks the camera's offered preview sizes by how far each one's long-to-short side ratio lies
 * from the view's ratio. A 4:3 target stands in when the view has no size yet.
 */
package lib.shared.barcode.camera;

import android.hardware.Camera;

import java.util.List;

/**
 * Chooses the camera's preview size for a view: the one whose shape comes closest to the view's
 * (both taken landscape), the larger one on a tie. The view shows it centre-cropped.
 */
public class DefaultScalingStrategy {

    /** The size to use, or null when the camera offers none. */
    public Camera.Size choose(List<Camera.Size> sizes, int viewWidth, int viewHeight) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        // Example: a 1080x1920 view gives 1920 / 1080 ≈ 1.778; a width or height of 0 falls back
        // to 4 / 3 ≈ 1.333.
        float target = viewWidth > 0 && viewHeight > 0
            ? (float) Math.max(viewWidth, viewHeight) / Math.min(viewWidth, viewHeight) : 4f / 3f;
        Camera.Size best = null;
        float bestGap = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float gap = Math.abs((float) Math.max(size.width, size.height)
                / Math.min(size.width, size.height) - target);
            // The strict less-than keeps the first of equal gaps unless a later one has more
            // pixels. For example, 1920x1080 replaces 1280x720 because both have a gap of 0 from a
            // 16:9 target.
            if (best == null || gap < bestGap
                || (gap == bestGap && size.width * size.height > best.width * best.height)) {
                best = size;
                bestGap = gap;
            }
        }
        return best;
    }
}
