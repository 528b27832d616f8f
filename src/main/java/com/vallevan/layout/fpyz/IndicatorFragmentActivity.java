/*
 * Base activity that shows a row of tab titles over a swipeable ViewPager of fragments. A subclass
 * supplies the layout, which must contain indicator_tabs and indicator_pager, and fills the tab
 * list in supplyTabs. onCreate then builds one equal-width TextView per tab and a pager adapter
 * that creates each tab's fragment by class name. Tab clicks move the pager, and page changes call
 * selectTab to recolour the titles, so titles and pages stay in step through shared list indices.
 */
package com.vallevan.layout.fpyz;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签页：一行标签标题加可左右滑动的页面
 */
public abstract class IndicatorFragmentActivity extends FragmentActivity {

	/**
	 * Filled once by supplyTabs; its order fixes both the title positions and the page positions.
	 */
	private final List<TabInfo> tabs = new ArrayList<TabInfo>();
	private LinearLayout tabRow;
	private ViewPager pager;

	/**
	 * One tab: id becomes the title view's id, name its text, and fragmentClass the page it shows.
	 */
	public static class TabInfo {
		private int id;
		private String name;
		private Class<?> fragmentClass;

		public TabInfo(int id, String name, Class<?> fragmentClass) {
			this.id = id;
			this.name = name;
			this.fragmentClass = fragmentClass;
		}
	}

	protected abstract int getMainViewResId();

	/** 填入标签，返回首先显示的标签序号 */
	protected abstract int supplyTabs(List<TabInfo> tabs);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getMainViewResId());
		// Runs before the title row and the adapter read the list; the returned index is the page
		// shown first.
		int current = supplyTabs(tabs);

		tabRow = (LinearLayout) findViewById(R.id.indicator_tabs);
		for (int i = 0; i < tabs.size(); i++) {
			TextView tab = new TextView(this);
			tab.setId(tabs.get(i).id);
			tab.setText(tabs.get(i).name);
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(16);
			// Copied into a final local so each listener captures its own index rather than the
			// loop variable.
			final int index = i;
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// pager is assigned further down, but clicks only arrive after onCreate
					// returns, so it is set by then.
					pager.setCurrentItem(index);
				}
			});
			// Width 0 with weight 1 gives every title an equal share of the row.
			tabRow.addView(tab, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}

		pager = (ViewPager) findViewById(R.id.indicator_pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Fragment.instantiate needs a public no-argument constructor on fragmentClass.
				return Fragment.instantiate(IndicatorFragmentActivity.this,
						tabs.get(position).fragmentClass.getName());
			}

			@Override
			public int getCount() {
				return tabs.size();
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		pager.setCurrentItem(current);
		// Called directly because the page-change listener is not notified when current equals the
		// pager's starting page 0.
		selectTab(current);
	}

	/**
	 * Marks only the title at position as selected and colours it title_bg, the rest common_black;
	 * relies on child i being tab i.
	 */
	private void selectTab(int position) {
		for (int i = 0; i < tabRow.getChildCount(); i++) {
			TextView tab = (TextView) tabRow.getChildAt(i);
			tab.setSelected(i == position);
			tab.setTextColor(getResources().getColor(
					i == position ? R.color.title_bg : R.color.common_black));
		}
	}
}
