package com.fentenia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.supercsv.cellprocessor.ParseLong;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvBeanReader;
import org.supercsv.prefs.CsvPreference;
import org.supercsv.util.CsvContext;

public class TicketTest {

	private static User user(long id, String name) {
		User u = new User();
		u.setId(id);
		u.setName(name);
		return u;
	}

	@Test
	public void assigneesAreListedInUserOrderAndTheFirstIsTheAssignTech() {
		Ticket t = new Ticket();
		assertNull(t.getAssignTech());
		assertNull(t.getAssignees());

		User bob = user(2, "bob");
		User alice = user(5, "alice");
		t.addAssignTech(bob);
		t.addAssignTech(alice);
		t.addAssignTech(user(2, "bob"));
		assertEquals("alice, bob", t.getAssignees());
		assertSame(alice, t.getAssignTech());

		// ImportServiceImpl swaps the imported assignee for the stored one
		t.setAssignTech(bob);
		assertEquals("bob", t.getAssignees());
		t.setAssignTech(null);
		assertNull(t.getAssignTech());
	}

	@Test
	public void ticketsInASetAreOnePerId() {
		Ticket a = new Ticket();
		a.setID(10);
		Ticket sameInOtherView = new Ticket();
		sameInOtherView.setID(10);
		Ticket b = new Ticket();
		b.setID(11);
		Set<Ticket> tickets = new HashSet<Ticket>(Arrays.asList(a, sameInOtherView, b, new Ticket(), new Ticket()));
		// two new tickets (ID -1) stay two tickets
		assertEquals(4, tickets.size());
	}

	@Test
	public void csvRowOfTheTicketExportFillsTheTicket() throws Exception {
		// the mapping and the types of ImportServlet.readTickets (first columns, priority, mark)
		CellProcessor location = new CellProcessor() {
			public Object execute(Object o, CsvContext c) {
				return Byte.valueOf(Byte.parseByte((String) o));
			}
		};
		CellProcessor priority = new CellProcessor() {
			public Object execute(Object o, CsvContext c) {
				TicketPriority p = new TicketPriority();
				p.setID(Short.parseShort((String) o));
				return p;
			}
		};
		CellProcessor mark = new CellProcessor() {
			public Object execute(Object o, CsvContext c) {
				return "SPAM".equals(o) ? Ticket.SPAM_MARKAS : (byte) 0;
			}
		};
		CsvBeanReader reader = new CsvBeanReader(new StringReader("loc,id,priority,problem,mark\n1,4711,3,12,SPAM\n"),
				CsvPreference.STANDARD_PREFERENCE);
		reader.getHeader(true);
		Ticket t = reader.read(Ticket.class, new String[] {"iD", "iD", "priority", "linkedProblemID", "markAs"},
				new CellProcessor[] {location, new ParseLong(), priority, new ParseLong(), mark});
		reader.close();
		assertEquals(4711, t.getID());
		assertEquals(3, t.getPriority());
		assertEquals(12, t.getLinkedProblemID());
		assertEquals(100, t.getMarkAs());
	}

	@Test
	public void propertyIdsStoredInHistoryAreDistinct() {
		Set<Integer> ids = new HashSet<Integer>();
		for (Ticket.Property p : Ticket.Property.values())
			ids.add(p.getID());
		assertEquals(Ticket.Property.values().length, ids.size());
	}
}
