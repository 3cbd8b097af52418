package com.fenlelix.fslisten.networking.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenlelix.fslisten.R;

/*
 * Custom TextView element which can read font path from xml and set it to TextView
 */
public class TextViewWithFont extends TextView
{
	public TextViewWithFont(Context context)
	{
		super(context);
	}

	/**
	 * Constructors built from XML load a font. The plain constructor keeps the default typeface.
	 */
	public TextViewWithFont(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// This takes care of setting custom fonts
		String fontPath = getAssetFromAttributes(attrs);
		// createFromAsset fails if no asset exists at the given path.
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
		setTypeface(typeface);
	}

	public TextViewWithFont(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// This takes care of setting custom fonts
		String fontPath = getAssetFromAttributes(attrs);
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
		setTypeface(typeface);
	}

	private String getAssetFromAttributes(AttributeSet attrs)
	{
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TextViewWithFont);
		String customFont = a.getString(R.styleable.TextViewWithFont_font_name);
		a.recycle();
		// Defaults to Roboto Medium when the attribute is not set. Otherwise the value is read as
		// a file name under the fonts folder.
		String fontPath = "fonts/Roboto-Medium.ttf";
		if (customFont != null)
		{
			fontPath = "fonts/" + customFont;
		}
		return fontPath;
	}
}
