/*
 * Checks AspectRatioImageView's measuring: how it fits a drawable's aspect into exact specs, how
 * dimensionToMatch picks the dimension that drives the size, how ratios of a named ancestor's
 * layout size can narrow the space, and the fallback for drawables with no size. Each view is
 * built from an attribute set, given a GradientDrawable of known size and measured with EXACTLY
 * specs.
 */
package id.norlavan.gamelanjawalengkap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    private AspectRatioImageView view(String match, String widthRatio, String heightRatio, String ancestor) {
        // dimensionToMatch is a flag string such as "width|height". A null ratio or ancestor
        // leaves that attribute unset, so the view's own defaults apply.
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dimensionToMatch, match);
        if (widthRatio != null) builder.addAttribute(R.attr.widthRatio, widthRatio);
        if (heightRatio != null) builder.addAttribute(R.attr.heightRatio, heightRatio);
        if (ancestor != null) builder.addAttribute(R.attr.parentId, ancestor);
        AttributeSet attrs = builder.build();
        return new AspectRatioImageView(activity, attrs);
    }

    private static Drawable sized(int width, int height) {
        GradientDrawable d = new GradientDrawable();
        // setSize gives the GradientDrawable an intrinsic size, which the view reads to get the
        // aspect.
        d.setSize(width, height);
        return d;
    }

    private static int[] measure(AspectRatioImageView v, int width, int height) {
        // Both specs are EXACTLY, so any result smaller than the spec comes from the view's own
        // aspect rule.
        v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return new int[] { v.getMeasuredWidth(), v.getMeasuredHeight() };
    }

    private static void assertSize(int width, int height, int[] measured) {
        assertEquals("width", width, measured[0]);
        assertEquals("height", height, measured[1]);
    }

    @Test
    public void keepsTheDrawableAspectInsideTheSpecPlusPadding() {
        AspectRatioImageView both = view("width|height", null, null, null);
        both.setImageDrawable(sized(200, 100));
        // 200x100 in 300x300: the smaller scale is 1.5 (300/200 against 300/100), giving 300x150.
        assertSize(300, 150, measure(both, 300, 300));
        // 280x280 of content: the smaller scale 1.4 gives 280x140, then the padding comes back
        both.setPadding(10, 10, 10, 10);
        assertSize(300, 160, measure(both, 300, 300));

        AspectRatioImageView width = view("width", null, null, null);
        width.setImageDrawable(sized(200, 100));
        // Only width drives the size: 300 across gives scale 1.5, so the height is 150 even though
        // the spec allowed 40.
        assertSize(300, 150, measure(width, 300, 40));

        AspectRatioImageView height = view("height", null, null, null);
        height.setImageDrawable(sized(200, 100));
        // Only height drives the size: 40 high gives scale 0.4, so 200 across shrinks to 80.
        assertSize(80, 40, measure(height, 300, 40));
    }

    @Test
    public void ancestorLimitShrinksButNeverGrowsTheSpace() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // Both ratios are 0.5 of the FrameLayout that has id content. Its layout params of 400x400
        // give a 200x200 limit.
        AspectRatioImageView v = view("width|height", "0.5", "0.5", "@android:id/content");
        v.setImageDrawable(sized(200, 100));
        ancestor.addView(v);
        // 400 * 0.5 = 200 across: scale 1, so 200x100
        assertSize(200, 100, measure(v, 300, 300));

        // Only the ancestor's layout params change. The view stays attached, so the next measure
        // reads the new 1000x1000.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        // 500 would be larger than the 300 given, so the spec stays the limit
        assertSize(300, 150, measure(v, 300, 300));

        // on a window no ancestor has this id: the walk ends at the root and the spec stays
        Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView unmatched = view("width|height", "0.5", "0.5", "@android:id/list");
        unmatched.setImageDrawable(sized(200, 100));
        shown.setContentView(unmatched);
        assertSize(300, 150, measure(unmatched, 300, 300));
    }

    @Test
    public void drawableWithoutIntrinsicSizeTakesTheDefaultMeasure() {
        AspectRatioImageView v = view("width|height", null, null, null);
        // A ColorDrawable has no intrinsic size (-1), so no aspect can be computed and the view
        // fills the exact 300x300 spec.
        v.setImageDrawable(new ColorDrawable(0xff00ff00));
        assertSize(300, 300, measure(v, 300, 300));
    }
}
