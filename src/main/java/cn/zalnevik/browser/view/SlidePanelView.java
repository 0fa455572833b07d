/*
 * Shows the open tabs as a list in a panel pinned to the bottom of a CoordinatorLayout, and passes
 * every user action to the BrowserCallback given at construction. Tapping a row switches tab,
 * swiping a row away closes that tab, and three icon buttons open the homepage, show the menu or
 * toggle night mode. The constructor looks up the child views first and then attaches listeners to
 * them. setItems must run before show, refresh or setSelected, because the adapter stays null
 * until then.
 */
package cn.zalnevik.browser.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.zalnevik.browser.R;
import cn.zalnevik.browser.adapter.TabAdapter;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.browser.tab.Tab;
import cn.zalnevik.browser.widget.SlideListView;
import cn.zalnevik.model.config.ThemeSettings;
import cn.zalnevik.io.AnimPresets;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.settings.LayoutSettings;

import java.util.List;

@SuppressLint("ViewConstructor")
public class SlidePanelView extends FrameLayout implements SlideListView.RemoveListener {

	/**
	 * Built by setItems, which replaces it along with the list each time new items arrive.
	 */
	private TabAdapter adapter;
	private SlideListView listView;
	/**
	 * Last value passed to setLight; it starts false, so a first call with false leaves the icon
	 * colours untouched.
	 */
	private boolean nightMode = false;
	private BrowserCallback callback;
	protected ImageView menuButton, bookmarkButton, nightButton;

	public SlidePanelView(Context context, BrowserCallback callback) {
		super(context);
		this.callback = callback;
		// The order matters: initListeners and bindListView dereference the views that initViews
		// looks up.
		initViews();
		initListeners();
		bindListView();
	}

	public void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_slide_panel,
				this, true);
		// The panel takes full width and content height, sits on the bottom edge, and stays
		// invisible until show is called.
		CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM;
		setLayoutParams(params);
		setVisibility(View.INVISIBLE);
		listView = (SlideListView) findViewById(R.id.main_slide_panel_listview);
		menuButton = (ImageView) findViewById(R.id.main_icon_panel_menu);
		bookmarkButton = (ImageView) findViewById(R.id.main_icon_panel_bookmark);
		nightButton = (ImageView) findViewById(R.id.main_icon_panel_night);
	}

	@Override
	public void onItemRemoved(SlideListView.SlideItem item, int position) {
		// The swiped row's position is passed unchanged as the index of the tab to close.
		callback.closeTab(position);
	}

	public void setItems(List<Tab> items) {
		adapter = new TabAdapter(getContext(), items, callback);
		listView.setAdapter(adapter);
	}

	public void show(boolean animation) {
		// Colours and list contents are brought up to date before the panel becomes visible, so it
		// does not appear with stale state.
		setLight(ThemeSettings.isNightMode());
		refresh();
		setVisibility(View.VISIBLE);
		if (animation)
			startAnimation(AnimPresets.panelShow);
	}

	public void hide(boolean animation) {
		if (animation)
			startAnimation(AnimPresets.panelHide);
		setVisibility(View.INVISIBLE);
	}

	public void initListeners() {
		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				callback.switchTab(position);
			}
		};
		listView.setOnItemClickListener(itemClickListener);
		bookmarkButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.openUrlInCurrent(LayoutSettings.getInstance().getHomepage());
			}
		});
		menuButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.showMenu();
			}
		});
		nightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the global night-mode setting first, then lets the callback re-theme the
				// browser from the new value.
				ThemeSettings.setNightMode(!ThemeSettings.isNightMode());
				callback.applyNightMode();
			}
		});
	}

	public void bindListView() {
		listView.setRemoveListener(SlidePanelView.this);
	}

	public void refresh() {
		adapter.notifyDataSetChanged();
	}

	public boolean isPanelVisible() {
		return getVisibility() == View.VISIBLE;
	}

	public void setLight(boolean light) {
		// Recolours the menu and night icons only when the value differs from the last one; for
		// example, two show calls in night mode do the work once.
		if (nightMode != light) {
			nightMode = light;
			int iconColor = ResourceUtils.getIconColor(light);
			menuButton.setColorFilter(iconColor);
			nightButton.setColorFilter(iconColor);
		}
	}

	public void setSelected(int index) {
		adapter.setSelectedIndex(index);
	}
}
