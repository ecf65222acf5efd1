/*
 * Sizes an image view so that its drawable keeps its intrinsic aspect ratio, fitting the width,
 * the height, or both, as chosen by layout attributes that are read once at construction.
 * onMeasure first takes the space offered by the measure specs and subtracts padding. If an
 * ancestor id and a ratio are set, it can shrink that space to a fraction of that ancestor's size.
 * It then picks a scale and hands exact specs to ImageView's own measuring. Without a drawable or
 * a usable intrinsic size, it passes the incoming specs through unchanged.
 */
package id.norlavan.gamelanjawalengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Both flags come from bits of one flag attribute. When both are set, the drawable fits inside
	 * both limits. When only one is set, the other dimension is derived from it.
	 */
	private final boolean matchWidth;
	private final boolean matchHeight;
	/**
	 * Id of an ancestor whose size can cap the available space; View.NO_ID turns the cap off.
	 */
	private final int parentId;
	/**
	 * Fractions of that ancestor's width and height, each defaulting to 1.0. When both stay at
	 * 1.0, the cap is skipped too.
	 */
	private final double widthRatio;
	private final double heightRatio;
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		// The TypedArray is recycled once every attribute has been copied into the final fields.
		final TypedArray a = context.obtainStyledAttributes(attrs,
				CustomAttributes.Styleable.AspectRatioImageView, defStyle, 0);
		// Bit 0 of the dimension flags matches the width, bit 1 matches the height
		matchWidth = (a.getInt(R.styleable.AspectRatioImageView_dimensionToMatch, 0x0) & 0x1) == 0x1;
		matchHeight = (a.getInt(R.styleable.AspectRatioImageView_dimensionToMatch, 0x0) & 0x2) == 0x2;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}
	
	   @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	        
	        final int hPadding = getPaddingLeft() + getPaddingRight();
	        final int vPadding = getPaddingTop() + getPaddingBottom();
	        
	        // This is the space left for the drawable itself; padding is added back to each
	        // computed size.
	        double widthMax = widthSize - hPadding;
	        double heightMax = heightSize - vPadding;
	        
	        // Limit the available size to a ratio of the size of the given ancestor view
	        if ((parentId != View.NO_ID)
	                && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
	              // Walks up the parents and stops at the first view whose id matches; with no
	              // match the limits stay unchanged.
	              // The walk ends at the window's root, whose parent is no View.
	              ViewParent parent = getParent();
	              while (parent instanceof View) {
	                View v = (View)parent;
	                if (v.getId() == parentId) {
	                  ViewGroup.LayoutParams ancestorParams = v.getLayoutParams();
	                  if (ancestorParams != null) {
	                    // A positive layout width takes precedence over the measured width. Other
	                    // values fall back to the measured size, which may come from an earlier
	                    // layout pass. For example, an ancestor width of 400 with ratio 0.5 and
	                    // padding 20 gives a cap of 180.
	                    double widthMaxTemp = ((ancestorParams.width > 0) ? ancestorParams.width : v
	                        .getMeasuredWidth()) * widthRatio - hPadding;
	                    double heightMaxTemp = ((ancestorParams.height > 0) ? ancestorParams.height : v.getMeasuredHeight())
	                        * heightRatio - vPadding;
	                    // A cap applies only when it is positive and smaller than the limit from
	                    // the spec, so it can narrow the space but never widen it.
	                    if ((widthMaxTemp > 0) && (widthMax > widthMaxTemp))
	                      widthMax = widthMaxTemp;
	                    
	                      if((heightMaxTemp > 0) && (heightMax > heightMaxTemp))
	                        heightMax = heightMaxTemp;
	                  }
	                  // Only the first matching ancestor is considered, whether or not it had
	                  // layout params.
	                  break;
	                }
	                parent = v.getParent();
	              }
	         }
	        final Drawable d = getDrawable();
	        
	        if(d!=null)
	        {
	        	double idealWidth,idealHeight;
	              
	            if(matchWidth && matchHeight)
	            {
	            	idealWidth = d.getIntrinsicWidth();
	            	idealHeight = d.getIntrinsicHeight();
	            	if((idealWidth > 0) && (idealHeight > 0))
	            	{
	            		// With both flags set, the smaller scale keeps the drawable inside both
	            		// limits. For example, a 200x100 drawable in 300x300 gives scales 1.5 and
	            		// 3; 1.5 is used, giving 300x150 plus padding.
	            		final double scaleW = Math.abs(widthMax / idealWidth);
	            		final double scaleH = Math.abs(heightMax / idealHeight);
	            		 final double scale = Math.min(scaleW, scaleH);
	            		 // Adding 0.5 before the int cast rounds the positive size to the nearest
	            		 // pixel.
	            		 final int width = (int)(idealWidth * scale + 0.5) + hPadding;
		                 final int height = (int)(idealHeight * scale + 0.5) + vPadding;
		                 super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
		                		           MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	            	}
	            	else
	            	{
	            		  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            	}
	            }
	  	      else if(matchWidth)
	  	          {
	  	             idealWidth = d.getIntrinsicWidth();
	  	             idealHeight = d.getIntrinsicHeight();
	  	            if(idealWidth > 0)
	  	            {
	  	           	// With width only, the incoming width spec is kept and the height follows the
	  	           	// drawable's ratio. For example, a 100x50 drawable with widthMax 300 gives a
	  	           	// height of 150 plus vertical padding.
	  	           	final double scale = widthMax / idealWidth;
	  	            final int height = (int)(idealHeight * scale + 0.5) + vPadding;
	  		        super.onMeasure(widthMeasureSpec,
	  		        	           MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	  	            }else {
	  		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	  	                 }
	  	          }
	  	       else if(matchHeight)
	  	           {
	  	               idealWidth = d.getIntrinsicWidth();
	  	               idealHeight = d.getIntrinsicHeight();
	  	               if(idealHeight > 0)
	  	               {
	  	               // With height only, the incoming height spec is kept and the width is
	  	               // scaled from the drawable's ratio.
	  	               final double scale = heightMax / idealHeight;
	                   final int width = (int)(idealWidth * scale + 0.5) + hPadding;
		               super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
		               		           heightMeasureSpec);
	  	               }
	  	             else {
		                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	  	              }
	  	           }
	  	  else {
	  	      // With neither flag set, plain ImageView measuring is used.
	  	      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	       }
	           }
	        else {
	               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	             }
	        }
}
