/*
 * Draws one Drawable stretched to fill the view. It can be set from a resource id or directly, and
 * both setters go through the Drawable setter, which redraws only when the instance changes.
 */
package torritix.toolkit.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class AdaptiveIconView extends View {
    public int drawableResId;
    public Drawable adaptiveDrawable;

    public void setAdaptiveIconDrawable(int drawableResId) {
        // Skips reloading when the id matches the last one passed here; setting a Drawable
        // directly clears this id.
        if (this.drawableResId != drawableResId) {
            setAdaptiveIconDrawable(getResources().getDrawable(drawableResId, getContext().getTheme()));
            // Set after the inner call because that call resets the id to 0; in the other order
            // the id check would never match.
            this.drawableResId = drawableResId;
        }
    }

    public void setAdaptiveIconDrawable(Drawable drawable) {
        drawableResId = 0;
        // Compares by reference, so passing the same instance again does not invalidate.
        if (drawable != this.adaptiveDrawable) {
            adaptiveDrawable = drawable;
            invalidate();
        }
    }

    public AdaptiveIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (adaptiveDrawable != null) {
            // Bounds are reset on each draw so the drawable follows size changes; a 48x48 view
            // gives bounds 0,0,48,48.
            adaptiveDrawable.setBounds(0, 0, getWidth(), getHeight());
            adaptiveDrawable.draw(canvas);
        }
    }
}
