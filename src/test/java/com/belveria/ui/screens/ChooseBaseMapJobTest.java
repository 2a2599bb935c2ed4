/*
 * Tests choosing a base map. The main screen's map tab opens the map choice screen, and the test
 * waits for its list to fill from the stub server. It then taps the vector map row and checks that
 * the saved preference, the finished screen and MapComponentHelper's current map type all show the
 * choice. Last, it toggles the map tab's buildings button twice and checks that a style layer is
 * added to the MapLibre style and then removed.
 */
package com.belveria.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belveria.utils.MapComponentHelper;
import com.google.android.material.tabs.TabLayout;
import com.fenvelin.apps.belveria.AppLaunch;
import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.maps.FenvelinMapView;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.maptypes.StyledVectorMapType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.maps.MapLibreMap;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Job: choosing the base map. From the map tab, the map choice screen lists the server's map types under their groups;
 * tapping one makes it the map tab's map type and closes the screen; a vector map then takes the buildings switch.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseBaseMapJobTest {

	private static StubServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		// One server is shared by every test of the class, started before the first and stopped
		// after the last.
		sServer = AppLaunch.startServer();
	}

	@AfterClass
	public static void stopServer() {
		AppLaunch.stopServer(sServer);
	}

	@Test
	public void chosenMapTypeBecomesTheMapTabsMap() throws Exception {
		AppLaunch.completeFirstLaunch();
		Activity main = AppLaunch.launch();
		TabLayout tabs = main.findViewById(R.id.tabLayout);
		// Tab index 2 is the map tab.
		tabs.getTabAt(2).select();
		AppLaunch.idleUntil("the map tab shows its map choice button", () -> {
			View button = main.findViewById(R.id.imbMaptypes);
			return button != null && button.isShown();
		});
		main.findViewById(R.id.imbMaptypes).performClick();
		AppLaunch.idle();
		Intent next = shadowOf(main).getNextStartedActivity();
		// Other libraries may open their own screens (the watch SDK's prompt).
		while (next != null && !MapChoiceActivity.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(main).getNextStartedActivity();
		}
		assertNotNull("the map tab opens the map choice", next);
		Activity screen = AppLaunch.start(next);
		RecyclerView list = screen.findViewById(R.id.rcvMaps);
		// Polls up to 50 × 100 ms = 5 s. The list view itself is looked up again each pass, since
		// it may not exist yet when the screen starts.
		for (int i = 0; i < 50 && (list == null || list.getAdapter() == null); i++) {
			Thread.sleep(100);
			AppLaunch.idle();
			list = screen.findViewById(R.id.rcvMaps);
		}
		assertNotNull(list);
		assertNotNull("the map types arrive from the server", list.getAdapter());
		// The list is laid out at 1080 × 4000 px so that every row has a child view to inspect.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		View vector = null;
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.tvName);
			// Rows without an R.id.tvName view are skipped.
			if (name == null) continue;
			names.append(name.getText()).append('|');
			if ("Vector map".contentEquals(name.getText())) vector = list.getChildAt(i);
		}
		System.out.println("Rows: " + names);
		assertNotNull("the vector map is listed: " + names, vector);
		// The radio button's top is above the info block's bottom, so the two share a line and the
		// button does not sit below the name.
		assertTrue("its radio button sits beside its name", vector.findViewById(R.id.rdbSelected).getTop() < vector.findViewById(R.id.llInfo).getBottom());
		assertTrue("a free map can be chosen", vector.isEnabled());
		vector.performClick();
		AppLaunch.idle();
		// The choice is kept in preferences under app.map.maptype; "stubvector" is the id the stub
		// server gives the vector map.
		assertEquals("stubvector", App.getPreferences().getString("app.map.maptype", null));
		assertTrue(screen.isFinishing());
		// MapComponentHelper reads the current map type from the same saved choice.
		assertEquals("stubvector", new MapComponentHelper().getCurrentMaptype().getMaptypeId());

		// Back on the map tab, the buildings switch puts the vector map's buildings in 3D into its style, and takes them out.
		main.findViewById(R.id.imbBuildings).performClick();
		AppLaunch.idle();
		GMap map = ((FenvelinMapView) main.findViewById(R.id.mapView)).getController();
		assertTrue(map.getMapType() instanceof StyledVectorMapType);
		// The first press adds the fill-extrusion-fel layer to the native style; the second
		// removes it.
		assertNotNull(((MapLibreMap) map.getNative()).getStyle().getLayer("fill-extrusion-fel"));
		main.findViewById(R.id.imbBuildings).performClick();
		AppLaunch.idle();
		assertNull(((MapLibreMap) map.getNative()).getStyle().getLayer("fill-extrusion-fel"));
	}
}
