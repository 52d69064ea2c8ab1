/*
 * Lets a fragment get the page indicator view from the activity that hosts it.
 */
package com.tortemex.pandastory.model;

import android.view.View;

/**
 * 由承载页面的Activity实现，向Fragment提供页面指示器。
 */
public interface IndicatorListener {

	View getIndicator();
}
