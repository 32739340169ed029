/*
 * Runs the service store against a real database: two updates with an overlapping name, then a
 * filtered search, once whole and once paged. It deletes nothing, so a nanoTime tag keeps this
 * run's rows apart from those of earlier runs.
 */
package com.allarel.server;

import static org.junit.Assert.assertEquals;

import com.allarel.web.client.PagingList;
import com.allarel.web.common.Service;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ServiceDaoTest {

	private static Service service(String name, String displayName, String description) {
		Service s = new Service();
		s.setName(name);
		s.setDisplayName(displayName);
		s.setDescription(description);
		return s;
	}

	@Test
	public void servicesAreAddedOnceAndListedByDisplayNameWithPaging() throws Exception {
		// A fresh tag on each run. Every tagged name and display name contains it, so the searches
		// below match only rows written here.
		String tag = "svc" + System.nanoTime();
		ServiceDao dao = new ServiceDao();
		// The blank-named entry carries no tag, so whatever the update does with it, the counts
		// below are not affected.
		dao.updateServices(Arrays.asList(service(tag + "a", "My " + tag + " One", "first"),
				service(tag + "b", "My " + tag + " Two", "second"), service("  ", "blank", "skipped")));
		// an existing name keeps its row; a new one is added
		dao.updateServices(Arrays.asList(service(tag + "a", "changed", "changed"), service(tag + "c", "my " + tag.toUpperCase() + " three", null)));

		// A null paging config returns every match: 3 rows (a, b and c), with a still holding its
		// first display name and description.
		PagingList<Service> all = dao.getServices(tag, null);
		assertEquals(3, all.getData().size());
		assertEquals(3, all.getRecordTotal());
		List<String> names = new ArrayList<String>();
		for (Service s : all.getData()) {
			names.add(s.getName() + "=" + s.getDisplayName() + "/" + s.getDescription());
		}
		assertEquals(true, names.contains(tag + "a=My " + tag + " One/first"));

		// The upper-cased tag still finds "my TAG three", so the filter ignores case. Offset 2
		// with limit 2 leaves only the third of 3 rows, while the total still counts all 3.
		PagingList<Service> page = dao.getServices(tag.toUpperCase(), new BasePagingLoadConfig(2, 2));
		assertEquals(1, page.getData().size());
		assertEquals(3, page.getRecordTotal());
	}
}
