/*
 * Builds two list adapters directly on the Robolectric application, inflates each row with getView
 * and reads the row's widgets. OfflineAdapter's rows depend on which files sit in the external
 * Download folder. SlideViewAdapter's rows depend on the car number held by LocationApplication,
 * and they report clicks on their delete views through the remove listener.
 */
package com.wellazo.navigation.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellazo.navigation.R;
import com.wellazo.navigation.application.LocationApplication;
import com.wellazo.navigation.data.CarNumPO;
import com.wellazo.navigation.map.OfflinePO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void offlineRowsShowEachFilesProgressInTheDownloadFolder() throws Exception {
		// A finished zip, a zip present only as a '.tmp' file and no file at all give the three
		// row states checked below.
		File folder = new File(Environment.getExternalStorageDirectory(), "Download");
		folder.mkdirs();
		new File(folder, "yard1.zip").createNewFile();
		new File(folder, "yard2.zip.tmp").createNewFile();
		OfflineAdapter adapter = new OfflineAdapter(Arrays.asList(new OfflinePO("yard1.zip", "二期地图", 40),
				new OfflinePO("yard2.zip", "三期地图", 40), new OfflinePO("yard3.zip", "四期地图", 40)), app);
		FrameLayout list = new FrameLayout(app);

		assertEquals(3, adapter.getCount());
		String[][] expected = {{"yard1.zip", "二期地图", "100%", "下载完成"}, {"yard2.zip", "三期地图", "40%", "点击开始下载"},
				{"yard3.zip", "四期地图", "0%", "点击开始下载"}};
		// All three POs carry 40, yet the bars read 100, 40 and 0. yard1's file is complete,
		// yard2's '.tmp' keeps the stored 40, and yard3, with no file, starts from 0.
		int[] bars = {100, 40, 0};
		for (int i = 0; i < 3; i++) {
			// A null convertView makes the adapter inflate a fresh row; the FrameLayout is only
			// the parent passed in.
			View row = adapter.getView(i, null, list);
			assertEquals(expected[i][0], text(row, R.id.tv_filename));
			assertEquals(expected[i][1], text(row, R.id.tv_displayname));
			assertEquals(expected[i][2], text(row, R.id.tv_progress));
			assertEquals(expected[i][3], text(row, R.id.tv_progresstext));
			assertEquals(bars[i], ((ProgressBar) row.findViewById(R.id.pb_loadprogress)).getProgress());
		}
	}

	@Test
	public void carRowsMarkTheCurrentCarAndDeleteByPosition() {
		((LocationApplication) app).setCarnum("鲁B12345");
		List<CarNumPO> cars = new ArrayList<CarNumPO>();
		for (String carnum : new String[] {"鲁A12345", "鲁B12345"}) {
			CarNumPO car = new CarNumPO();
			car.setCarnum(carnum);
			cars.add(car);
		}
		SlideViewAdapter adapter = new SlideViewAdapter(app, cars);
		final List<Integer> removed = new ArrayList<Integer>();
		adapter.setRemoveListener(new SlideViewAdapter.OnRemoveListener() {
			@Override
			public void onRemoveItem(int position) {
				removed.add(position);
			}
		});
		FrameLayout list = new FrameLayout(app);

		assertEquals(2, adapter.getCount());
		View first = adapter.getView(0, null, list);
		View second = adapter.getView(1, null, list);
		assertEquals("鲁A12345", text(first, R.id.tv_carnum));
		assertEquals(View.INVISIBLE, first.findViewById(R.id.image).getVisibility());
		assertEquals("鲁B12345", text(second, R.id.tv_carnum));
		assertEquals(View.VISIBLE, second.findViewById(R.id.image).getVisibility());
		second.findViewById(R.id.tvDelete).performClick();
		first.findViewById(R.id.tvDelete).performClick();
		// Clicking the second row before the first yields [1, 0]. This shows that each delete view
		// reports its own row's position rather than that of the last row bound.
		assertEquals(Arrays.asList(1, 0), removed);
	}
}
