/*
 * Lets the user pick one of two startup modes for a light unit. startupState must be assigned
 * before layout. onPopupLayout wires both rows and then marks the current mode. A click on a row
 * or its check box stores the mode and closes the page.
 */
package app.pages;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.Log2;
import app.util.UiUtils;

import app.control.Unit;
import app.control.UnitStartupMode;

/**
 * This is the page that asks the user for startup state for a light unit
 */
public class StartupStatePage extends Popover
{
    public Unit startupState;
	public ImageView[] checkBoxes;
	
	@Override
	public boolean updateNavigation(boolean was)
	{
		if (super.updateNavigation(was))
		{
			ActionBarHelper bar = getActionBarController();
			if (bar != null)
			{
				bar.setTitle(R.string.lamp_startupModeTitle);
				bar.resetActions(false, this);
				Drawable backButton = UiUtils.getDrawable(Casa.instance, R.drawable.icon_back);
				bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", backButton, this, true);
			}
			return true;
		}
		return false;
	}
	
	public final void refreshCheckBoxes()
	{
		for (int i = 0; i < checkBoxes.length; ++i)
		{
			Drawable image;
			// The checked icon marks the box whose index equals the mode's ordinal, so box order
			// must match UnitStartupMode order. Every other box shows the plain arrow.
			if (i == startupState.startupMode.ordinal())
			{
				image = UiUtils.getDrawable(Casa.instance, R.drawable.icon_checked).mutate();
				image.setColorFilter(UiUtils.highlightFilter);
				checkBoxes[i].setImageDrawable(image);
			}
			else
			{
				image = UiUtils.getDrawable(Casa.instance, R.drawable.icon_arrow);
				checkBoxes[i].setImageDrawable(image);
			}
		}
	}
	
	@Override
	public void onPopupLayout()
	{
		View root = getView();
		if (root == null)
			return;
		root.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
		View view0 = root.findViewById(R.id.startupstatepage0);
		View view1 = root.findViewById(R.id.startupstatepage1);
		view0.setOnClickListener(this);
		view1.setOnClickListener(this);
		// Exactly two boxes, matching the two layout rows.
		checkBoxes = new ImageView[2];
		checkBoxes[0] = root.findViewById(R.id.startupstatepage_cb0);
		checkBoxes[1] = root.findViewById(R.id.startupstatepage_cb1);
		View icons[] = {
			root.findViewById(R.id.startupstatepage_icon0),
			root.findViewById(R.id.startupstatepage_icon1)
		};
		Casa.instance.ui.applyFilterToViews(icons, true, false);
		refreshCheckBoxes();
	}
	
	@Override
	public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        Log2.log(this + "onCreateView");
		// The inflated layout is wrapped in a scroll view that fills the viewport, so short
		// content still stretches to the page height.
		ScrollView scrollView = new ScrollView(Casa.instance);
		View view = inflater.inflate(R.layout.startup_state_page, container, false);
		scrollView.addView(view);
		scrollView.setFillViewport(true);
		return scrollView;
	}
	
	@Override
	public void onClick(View view)
	{
		Object tag = view.getTag();
		if (tag == "back")
		{
			UiUtils.closePage(Casa.instance, this.parentPopover, this);
			return;
		}
		
		switch (view.getId())
		{
		case R.id.startupstatepage0:
		case R.id.startupstatepage1:
		case R.id.startupstatepage_cb0:
		case R.id.startupstatepage_cb1:
			{
				final Unit unit = startupState;
				// A row and its check box map to the same index: row 0 or box 0 gives 0, and
				// anything else in this case gives 1.
				final int index = (view.getId() == R.id.startupstatepage0 || view.getId() == R.id.startupstatepage_cb0) ? 0 : 1;
				UnitStartupMode newMode = null;
				// If ALL_VALUES has fewer entries than the index, null is passed to
				// setStartupMode.
				if (index >= 0 && index < UnitStartupMode.ALL_VALUES.length)
					newMode = UnitStartupMode.ALL_VALUES[index];
				unit.setStartupMode(newMode);
				refreshCheckBoxes();
				// The page closes right after one choice; no Done step is needed.
				UiUtils.closePage(Casa.instance, this.parentPopover, this);
			}
			break;
		}
	}
}
