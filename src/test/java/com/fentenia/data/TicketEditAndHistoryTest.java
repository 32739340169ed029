package com.fentenia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fentenia.web.client.data.ModelTicketLabel;

import org.junit.Test;

public class TicketEditAndHistoryTest {

	private static TicketRuleAction action(TicketRuleAction.Action kind, java.io.Serializable value) {
		TicketRuleAction a = new TicketRuleAction();
		a.setAction(kind);
		a.setValue(value);
		return a;
	}

	@Test
	public void editConditionStatusIsTheValueOfItsSetStatusAction() {
		// as TicketDao.closeTicket builds it, with an assignment beside it
		TicketsEditCondition cond = new TicketsEditCondition();
		cond.addAction(action(TicketRuleAction.Action.ASSIGN_TO, new User()));
		assertNull(cond.getStatus());

		TicketStatus closed = new TicketStatus();
		closed.setID(3L);
		cond.addAction(action(TicketRuleAction.Action.SET_STATUS, closed));
		assertSame(closed, cond.getStatus());
		assertEquals(3, cond.getStatus().getID());
	}

	@Test
	public void historyItemIsFoundByProperty() {
		TicketHistory history = new TicketHistory();
		assertNull(history.getHistoryItem(Ticket.Property.COMMENT));

		TicketHistoryItem status = new TicketHistoryItem();
		status.setProperty(Ticket.Property.STATUS);
		TicketHistoryItem comment = new TicketHistoryItem();
		comment.setProperty(Ticket.Property.COMMENT);
		history.getHistoryItems().add(status);
		history.getHistoryItems().add(comment);
		assertSame(comment, history.getHistoryItem(Ticket.Property.COMMENT));
		assertNull(history.getHistoryItem(Ticket.Property.SUBJECT));
	}

	@Test
	public void labelsAreEqualByKindAndId() {
		TicketUserLabel a = new TicketUserLabel();
		a.setID(5);
		TicketUserLabel sameRenamed = new TicketUserLabel();
		sameRenamed.setID(5);
		sameRenamed.setName("renamed");
		TicketCustomerLabel otherKind = new TicketCustomerLabel();
		otherKind.setID(5);

		ModelTicketLabel model = new ModelTicketLabel();
		model.setTicketLabel(a);
		ModelTicketLabel same = new ModelTicketLabel();
		same.setTicketLabel(sameRenamed);
		ModelTicketLabel other = new ModelTicketLabel();
		other.setTicketLabel(otherKind);
		assertTrue(model.equals(same));
		assertFalse(model.equals(other));
		assertFalse(new TicketUserLabel().equals(new TicketUserLabel()));
	}

	@Test
	public void csvImportUsesACommaUnlessToldOtherwise() {
		assertEquals(',', new UserImportCsv.UserImportCsvOption().getDelimiterChar());
	}
}
