/*
 * Row of page dots. generatePageControl adds ImageViews until there is one for the given page,
 * then marks that page with currentImg and every other dot with otherImg. Dots are never removed,
 * and setImgs must be called first, otherwise both fields are 0.
 */
package com.weldelio.web.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 页码圆点：当前页用 currentImg，其余用 otherImg
 */
public class PageControlView extends LinearLayout {

	private int currentImg;
	private int otherImg;

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImgs(int currentImg, int otherImg) {
		this.currentImg = currentImg;
		this.otherImg = otherImg;
	}

	/** 显示第 page 页 (从 0 开始)，圆点不够时补上 */
	public void generatePageControl(int page) {
		while (getChildCount() <= page) {
			ImageView dot = new ImageView(getContext());
			dot.setPadding(5, 0, 5, 0);
			addView(dot);
		}
		for (int i = 0; i < getChildCount(); i++) {
			((ImageView) getChildAt(i)).setImageResource(i == page ? currentImg : otherImg);
		}
	}
}
