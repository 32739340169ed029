/*
 * Exercises the desktop inventory and deployment RPC services through the Call helper, with a
 * session logged in as admin of customer 0 or with no login at all. The helper methods insert
 * device, computer and processor rows straight into the database, using fresh IDs from Dao.nextID.
 * A tag made for each run keeps the searches from matching rows left by earlier runs. The
 * inventory test checks customer scoping, merging of equal rows, the field list and the null
 * answers given without a session. The deployment test checks that a failed add keeps no part of
 * the deployment.
 */
package com.allarel.web.server;

import static com.fentenia.server.TicketTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.allarel.inventory.Computer;
import com.allarel.inventory.InventoryObject;
import com.allarel.inventory.Processor;
import com.allarel.task.Deployment;
import com.allarel.task.TaskInstallUninstallProgram;
import com.allarel.task.TaskTriggerData;
import com.common.server.Dao;
import com.fentenia.server.TicketTestSupport.Call;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The desktop's RPC services as the container calls them: for the session's user (admin of customer 0) or none. */
public class DesktopServicesTest {

	/**
	 * Builds a Call whose session is logged in as user "admin" of customer 0; services wrapped
	 * with called() then act for that user.
	 */
	static Call admin() {
		return new Call().login(0, "admin");
	}

	/**
	 * Stores one computer as a device_t row of type code 1 plus a computer_t row with the same
	 * device ID, and returns that ID. INSERT IGNORE lets the type row be written again on every
	 * call without failing on its duplicate code.
	 */
	static long computer(long customer, String name, String domain) throws Exception {
		long device = Dao.nextID();
		exec("INSERT IGNORE INTO device_type_t (CODE_C, TYPE_C) VALUES (1, 'Computer')");
		exec("INSERT INTO device_t (DEVICE_ID_C, CUSTOMER_ID_C, NAME_C, TYPE_C) VALUES (?,?,?,1)", device, customer, name);
		exec("INSERT INTO computer_t (DEVICE_ID_C, DISPLAY_NAME_C, DOMAIN_C) VALUES (?,?,?)", device, name, domain);
		return device;
	}

	/**
	 * Adds a processor to the given device as a component_t row and a processor_t row keyed by the
	 * same new component ID; the manufacturer is always the same fixed value.
	 */
	static void processor(long device, String name, String family) throws Exception {
		long id = Dao.nextID();
		exec("INSERT INTO component_t (COMPONENT_ID_C, DEVICE_ID_C, NAME_C, MANUFACTURER_C) VALUES (?,?,?,'Intel')", id, device, name);
		exec("INSERT INTO processor_t (COMPONENT_ID_C, FAMILY_C) VALUES (?,?)", id, family);
	}

	@Test
	public void searchFindsTheRowsOfTheSessionsCustomerOnly() throws Exception {
		// The tag goes into every name, domain and family searched for below, so only rows
		// inserted by this run can match.
		String tag = "t" + Dao.nextID();
		long pc = computer(0, tag + "-pc", tag + ".corp");
		processor(pc, tag + "-cpu", tag);
		// Same name and family as the line above, so the search is expected to fold both into one
		// row with count "2".
		processor(pc, tag + "-cpu", tag);
		// The same processor on a computer of a new, different customer; it must not show up in
		// admin's results for customer 0.
		processor(computer(Dao.nextID(), tag + "-other", tag + ".corp"), tag + "-cpu", tag);
		exec("INSERT IGNORE INTO device_type_t (CODE_C, TYPE_C) VALUES (2, 'Printer')");
		// A printer (type 2) of customer 0 with the computer's name, so a computer search by name
		// could only return it by mistake.
		exec("INSERT INTO device_t (DEVICE_ID_C, CUSTOMER_ID_C, NAME_C, TYPE_C) VALUES (?,0,?,2)", Dao.nextID(), tag + "-pc");
		InventoryServiceImpl service = called(new InventoryServiceImpl(), admin());

		// a module column (family) and a column of the component (name); two equal processors are one row counted twice
		for (String field : new String[] {"family", "name"}) {
			// For field "name" the value searched is the component name tag-cpu; for "family" it
			// is the bare tag. Both searches must give exactly one row.
			List<InventoryObject> rows = service.search("PROCESSORS", field, field.equals("name") ? tag + "-cpu" : tag);
			assertEquals(1, rows.size());
			assertTrue(rows.get(0) instanceof Processor);
			assertEquals(tag + "-pc", rows.get(0).getProperties().get("computerName"));
			assertEquals("2", rows.get(0).getProperties().get("count"));
		}
		// computers by a column of computer_t or of the device, or all of them, with the columns of both; not the printer
		for (String[] search : new String[][] {{"domain", tag + ".corp"}, {"name", tag + "-pc"}, {null, null}}) {
			int found = 0;
			// The results may include computers of customer 0 made by other tests, so only names
			// starting with the tag are counted.
			for (InventoryObject o : service.search("computer", search[0], search[1])) {
				if (o.getProperties().get("name").startsWith(tag)) {
					found++;
					assertTrue(o instanceof Computer);
					assertEquals(tag + ".corp", o.getProperties().get("domain"));
					assertEquals("Computer", o.getProperties().get("type"));
				}
			}
			assertEquals(1, found);
		}
		// a field that no table has finds nothing; a table the database does not have is refused
		assertTrue(service.search("PROCESSORS", "nothing", tag).isEmpty());
		try {
			service.search("PRINTER", "name", tag);
			fail("a table the database does not have");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().startsWith("The search failed"));
		}

		// Copying into a local HashMap leaves the assertions reading a map the test owns.
		Map<String, List<String>> fields = new HashMap<String, List<String>>(service.getSearchFields());
		assertTrue(fields.get("PROCESSORS").containsAll(Arrays.asList("family", "setpping", "name", "description")));
		assertTrue(fields.get("computer").containsAll(Arrays.asList("domain", "memory", "name", "manufacturer")));
		// The component's key column is not offered among the processor fields, and the component
		// table has no entry of its own.
		assertTrue(!fields.get("PROCESSORS").contains("componentId") && !fields.containsKey("component"));

		// A Call that never logged in: each of these service methods answers null instead of
		// throwing.
		InventoryServiceImpl nobody = called(new InventoryServiceImpl(), new Call());
		assertNull(nobody.search("PROCESSORS", "family", tag));
		assertNull(nobody.getSearchFields());
		assertNull(nobody.getImageMap("alertMap"));
	}

	@Test
	public void addDeployStoresAllOfTheDeploymentOrNothing() throws Exception {
		// A computer with no domain serves as the only target; its ID also makes the deployment
		// name unique.
		long pc = computer(0, "deploy-pc", null);
		TaskInstallUninstallProgram task = new TaskInstallUninstallProgram();
		task.setInstall(false);
		task.setProgram("Old Tool");
		Deployment deployment = new Deployment();
		deployment.setType((short) 2);
		deployment.setName("d" + pc);
		deployment.setTasks(Arrays.asList(task));
		deployment.setTargets(Arrays.asList(pc));
		deployment.setTriggerData(TaskTriggerData.NOW);

		// Without a login addDeploy answers "failed" before anything is stored.
		assertEquals("failed", called(new TaskServiceImpl(), new Call()).addDeploy(deployment));
		// the same target twice is refused by the database: nothing of the deployment stays
		deployment.setTargets(Arrays.asList(pc, pc));
		assertEquals("failed", called(new TaskServiceImpl(), admin()).addDeploy(deployment));
		// The count is "0": no deployment_t row under this name survives the attempt that failed
		// on the duplicate target.
		assertEquals(Arrays.asList("0"), rows("SELECT count(*) FROM deployment_t WHERE NAME_C=?", deployment.getName()));

		deployment.setTargets(Arrays.asList(pc));
		assertEquals("succeed", called(new TaskServiceImpl(), admin()).addDeploy(deployment));
		// The stored row must belong to customer 0, with type 2, status 0 and no start time,
		// although the trigger was NOW.
		String id = rows("SELECT DEPLOY_ID_C FROM deployment_t WHERE NAME_C=? AND CUSTOMER_ID_C=0 AND TYPE_C=2 AND STATUS_C=0 "
				+ "AND START_TIME_C IS NULL", deployment.getName()).get(0);
		// setInstall(false) is stored as 0 in INSTALL_C, so the concatenation reads "0 Old Tool".
		assertEquals(Arrays.asList("0 Old Tool"), rows("SELECT concat(INSTALL_C, ' ', PROGRAM_C) FROM deploy_task_t WHERE DEPLOY_ID_C=?", id));
		assertEquals(Arrays.asList(String.valueOf(pc)), rows("SELECT DEVICE_ID_C FROM deploy_target_t WHERE DEPLOY_ID_C=?", id));
	}
}
